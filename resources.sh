set -e
cd target
for a in dependency/*.aar; do
  unzip -oq "$a" classes.jar -d aar && unzip -oq aar/classes.jar -d classes
done
mkdir -p res/values
awk 'BEGIN { print "<resources>" } END { print "</resources>" } /class/ { type = $5 }
  /int/ { sub(";", "", $6); print "<public type=\"" type "\" name=\"" $4 "\" id=\"" $6 "\"/>"
    if (type == "id") print "<item type=\"id\" name=\"" $4 "\"/>" }' ../src/main/java/org/alteza/agent/R.java > res/values/public.xml
aapt package -f -M ../AndroidManifest.xml -S ../res -S res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
