#!/usr/bin/env bash
# Stand-in for the host, not a rebuild of it: lays out on disk what the Minecraft Launcher leaves once
# it has installed and run 1.17.1 (HOME_DIR/.minecraft with versions/1.17.1 and launcher_profiles.json),
# and a stand-in patch.jar for the mod's own build, in PATCH_DIR (default: the working directory).
# Usage: stubs/minecraft-launcher.sh HOME_DIR [PATCH_DIR]
set -e
home=$1; out=${2:-.}
[ -n "$home" ] || { echo "usage: $0 HOME_DIR [PATCH_DIR]" >&2; exit 2; }
mc=$home/.minecraft; version=$mc/versions/1.17.1
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
mkdir -p "$version" "$out" "$work/game/net/minecraft/client" "$work/game/META-INF" "$work/patch/net/minecraft/client" "$work/patch/org/torvovel/fortress"

echo "vanilla main" > "$work/game/net/minecraft/client/Main.class"
echo "vanilla world" > "$work/game/net/minecraft/World.class"
printf 'Signature-Version: 1.0\nCreated-By: stand-in\n' > "$work/game/META-INF/MOJANGCS.SF"
jar --create --file "$version/1.17.1.jar" -C "$work/game" .

cat > "$version/1.17.1.json" <<'JSON'
{"id": "1.17.1", "type": "release", "mainClass": "net.minecraft.client.main.Main",
 "downloads": {"client": {"url": "https://example.invalid/client.jar", "size": 1}},
 "libraries": []}
JSON

cat > "$mc/launcher_profiles.json" <<'JSON'
{"profiles": {"vanilla": {"name": "", "type": "latest-release", "lastVersionId": "latest-release", "icon": "Grass"}},
 "version": 3}
JSON

echo "patched main" > "$work/patch/net/minecraft/client/Main.class"
echo "fortress mod" > "$work/patch/org/torvovel/fortress/Fortress.class"
jar --create --file "$out/patch.jar" -C "$work/patch" .
