#!/usr/bin/env bash
# Passo di build chiamato da Maven (antrun), al posto del plugin Android che qui non c'è:
# estrae le classi degli AAR, compila con aapt le risorse dell'app e degli AAR in
# target/resources.ap_ (lette da Robolectric) e compila le classi R delle librerie.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res); pacchetti=()
mkdir -p $t/aar
for tipo in main test; do
    dest=$t/classes; [ $tipo = test ] && dest=$t/test-classes
    mkdir -p $dest
    for aar in $t/aar-$tipo/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
        pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        if [ -d "$d/res" ]; then
            # aapt 1 (API 29) non legge <id name="x"/> né l'attributo android:lStar (API 31).
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
                -e '/<attr name="android:lStar" *\/>/d' {} +
            res+=(-S "$d/res")
        fi
    done
done
gen=$t/generated-r
rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F $t/resources.ap_ -J $gen --extra-packages "$(IFS=:; echo "${pacchetti[*]}")"
# L'app tiene il suo R.java (src/main/java), con gli id fissati da res/values/public.xml.
rm -f $gen/it/dorbeno/webcam/R.java
# core legge ColorStateListItem_android_lStar da API 31: lo stesso indice di lStar.
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = .*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
    $gen/androidx/core/R.java
javac -nowarn -source 17 -target 17 -d $t/classes $(find $gen -name R.java)
