#!/bin/sh
# Paso generate-sources del pom: desempaca los AAR (clases a target/classes y target/test-classes),
# arma el APK de recursos con el aapt de Debian y las clases R de las bibliotecas, y le dice a
# Robolectric dónde están el manifiesto y el APK. La R de la app es la de src/main/java (a mano).
set -e
T=target
BASE=$(pwd)

# 1) Cada AAR a target/aar/x/{main,test}/<grupo.artefacto>/; sus clases a las carpetas de clases.
for g in main test; do
  C=$T/classes; [ $g = test ] && C=$T/test-classes
  mkdir -p $T/aar/x/$g $C
  for a in $T/aar/$g/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar/x/$g/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $C -x 'META-INF/MANIFEST.MF'
    done
  done
done

# 2) Recursos de las bibliotecas, con lo que el aapt v1 no entiende quitado o reescrito:
#    carpetas -v3x (atributos de API 30/31), <id name=".."/> (sintaxis de aapt2) y android:lStar.
rm -rf $T/aar/res; mkdir -p $T/aar/res
for r in $T/aar/x/main/*/res; do
  [ -d "$r" ] || continue
  n=$(basename "$(dirname "$r")")
  mkdir -p $T/aar/res/$n; cp -r "$r" $T/aar/res/$n/
  rm -rf $T/aar/res/$n/res/*-v3?
  for f in $T/aar/res/$n/res/values*/*.xml; do
    [ -f "$f" ] && sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' "$f"
  done
done

# 3) aapt: APK de recursos y R de cada biblioteca que tiene recursos (R.txt no vacío).
PAQ=$(for t in $T/aar/x/main/*/R.txt; do
  [ -s "$t" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$t")/AndroidManifest.xml" | head -n 1
done | sort -u | paste -sd: -)
S=""
for r in $T/aar/res/*/res; do S="$S -S $r"; done
rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  --extra-packages "$PAQ" -J $T/generated-sources/aapt -F $T/resources.ap_
rm -f $T/generated-sources/aapt/app/sylerix/movil/R.java
# ColorStateListInflaterCompat lee ColorStateListItem_android_lStar: mismo índice que el lStar propio.
sed -i 's/^\( *public static \(final \)\{0,1\}int\) ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar=\3;/' \
  $T/generated-sources/aapt/androidx/core/R.java

# 4) Robolectric toma manifiesto, APK y paquete de este archivo.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BASE/$T/resources.ap_
android_custom_package=app.sylerix.movil
EOF
