// Stand-in for the Expo modules runtime's AppContext: what the host gives a module about its app.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
