#!/usr/bin/env bash
# Passo do build (o Maven o chama em generate-sources, depois de copiar os AARs para target/aars):
# abre cada AAR, põe as classes dele em target/classes, e o aapt do Debian gera o R (do app e das
# bibliotecas) e o apk de recursos que o Robolectric lê (test_config.properties).
set -euo pipefail
alvo=$1
raiz=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
abertos=$alvo/aars-abertos
r=$alvo/generated-sources/r
mkdir -p "$alvo/classes" "$r" "$alvo/test-classes/com/android/tools"

recursos=()
pacotes=()
for aar in "$alvo"/aars/*.aar; do
  d=$abertos/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$alvo/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
    # Este aapt recusa <id name="x"/> e não conhece android:lStar (API 31)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  fi
  [ -d "$d/res" ] && recursos+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay \
  -M "$raiz/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$raiz/src/main/res" "${recursos[@]}" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
  -J "$r" -F "$alvo/resources.ap_"

# O código do core ainda lê R.styleable.ColorStateListItem_android_lStar: mesmo valor de _lStar
find "$r" -name R.java -exec sed -i -E \
  's/^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +

cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$alvo/resources.ap_
android_merged_assets=$raiz/src/main/assets
android_custom_package=plus.comanda
PROPS
