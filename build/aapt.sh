#!/usr/bin/env bash
# Unpacks target/aars, builds resources with aapt, compiles R into target/classes.
set -euo pipefail
T=target A=target/aar
rm -rf $A $T/r && mkdir -p $A $T/classes $T/r
S=() P=()
[ -d src/main/res ] && S+=(-S src/main/res)
for f in $T/aars/*.aar; do
  d=$A/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  v=$d/res/values/values.xml
  [ -f $v ] && sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' $v
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
X=() && [ -d src/main/assets ] && X=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${X[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -m -J $T/r -F $T/resources.ap_
sed -i 's/^\(\s*\)\(public static final int ColorStateListItem_\)lStar\b.*/&\n\1\2android_lStar = ColorStateListItem_lStar;/' $T/r/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
