// Build staging only, not the app's code: src/main/java/com/welrovio/laundryroom/MainActivity.kt
// needs the UI shell, which joins the build with the issue "The start: MainActivity, the tab shell,
// ...". Until then the services' intents and the manifest name this empty activity; that issue
// deletes this file and the staging source folder in app/pom.xml.
package com.welrovio.laundryroom

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
