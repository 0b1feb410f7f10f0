# Makes R (target/generated-sources/r) and target/resources.ap_ with Debian's aapt: the app's res/ first,
# then each AAR's res/, with --extra-packages for every AAR that has resources.
T=${1:-target}; A=$T/aar
PK=$(for d in $A/*/; do [ -s $d/R.txt ] && grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2; done | sort -u | tr '\n' ':' | sed 's/:$//')
RES=""; for d in $A/*/res; do [ -d $d ] && [ "$(ls $d)" ] && RES="$RES -S $d"; done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES --auto-add-overlay --extra-packages $PK -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
