#!/bin/bash
# Unpack the AARs Maven resolved, put their classes on the class path, link all resources with aapt (v1),
# and write R.java for the app package (all symbols) and for each library package (the symbols of its R.txt).
# usage: aar-link.sh TARGET_DIR FRAMEWORK_INCLUDE MANIFEST RES_DIR
#   TARGET_DIR/aars-main.txt  AARs of scope compile+runtime (':'-separated, Maven class path order)
#   TARGET_DIR/aars-all.txt   AARs of every scope, test included
set -euo pipefail
T=$1 FW=$2 MANIFEST=$3 RES=$4
MAIN=$(tr ':' '\n' < "$T/aars-main.txt")
# another AAR set than last time (dependency change): drop everything unpacked from the old one
if ! cmp -s "$T/aars-all.txt" "$T/aars/.list"; then rm -rf "$T/aars" "$T/classes" "$T/test-classes" "$T/resources.ap_"; fi
mkdir -p "$T/aars" "$T/classes" "$T/test-classes"
S=() R=()
for aar in $(tr ':' '\n' < "$T/aars-all.txt"); do
  d="$T/aars/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt2-only spellings -> aapt v1 equivalents (same meaning)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' \
        -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
      # <macro name="m">value</macro> + @macro/m (aapt2 only): substitute the values, drop the definitions
      if grep -rqs '<macro ' "$d/res"; then
        find "$d/res" -name '*.xml' | perl -e 'chomp(my @f = <STDIN>); my (%m, %t);
          for (@f) { local $/; open my $h, "<", $_ or die; $t{$_} = <$h>; $m{$1} = $2 while $t{$_} =~ m{<macro name="([^"]+)">(.*?)</macro>}gs }
          for my $f (@f) { my $s = $t{$f}; $s =~ s{[ \t]*<macro name="[^"]+">.*?</macro>\n?}{}gs;
            for (1..5) { last unless $s =~ s{\@macro/([\w.]+)}{$m{$1} // die "macro $1"}ge }
            if ($s ne $t{$f}) { open my $h, ">", $f or die; print $h $s } }'
      fi
    fi
    # classes of main AARs go to target/classes (compile + test class path), test-only AARs to target/test-classes
    if grep -qxF "$aar" <<<"$MAIN"; then out="$T/classes"; else out="$T/test-classes"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && R+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
done
cp "$T/aars-all.txt" "$T/aars/.list"
# relink only when an input is newer than the linked apk
if [ -f "$T/resources.ap_" ] && [ -z "$(find "$MANIFEST" "$RES" "$T/aars-all.txt" -newer "$T/resources.ap_" -print -quit)" ]; then
  exit 0
fi
rm -rf "$T/generated-sources/r" "$T/rtxt"; mkdir -p "$T/generated-sources/r" "$T/rtxt/lib"
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages com.module \
  -M "$MANIFEST" -S "$RES" "${S[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"
for e in "${R[@]}"; do cat "${e#*=}" >> "$T/rtxt/lib/${e%%=*}"; done
for f in "$T"/rtxt/lib/*; do
  pkg=$(basename "$f"); out="$T/generated-sources/r/${pkg//.//}"; mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR==NR { v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$1" "$2" "$3]=v; next }
    ($1" "$2" "$3) in id && !seen[$1" "$2" "$3]++ {
      if (!($2 in body)) order[n++]=$2
      body[$2]=body[$2] "    public static final " $1 " " $3 " = " id[$1" "$2" "$3] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i=0;i<n;i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$T/rtxt/R.txt" "$f" > "$out/R.java"
done
