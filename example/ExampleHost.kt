// The start: plays the Expo host's part and no more. It loads ProrabARModule, calls its functions
// by name as the React Native app would, and prints what each promise settles to.
package ru.selrodor.ar.example

import android.content.ContextWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import ru.selrodor.ar.ProrabARModule
import java.io.File
import java.util.concurrent.CompletableFuture

/** Usage: ExampleHost SCENE CALLS, where each line of CALLS is `name(JSON arguments)`. */
fun main(args: Array<String>) {
  System.setProperty("arcore.scene", args[0])
  val module = ProrabARModule()
  module.appContext = AppContext(ContextWrapper(null))
  val definition = module.definition()
  for (line in File(args[1]).readLines().map { it.trim() }) {
    if (line.isEmpty() || line.startsWith("#")) continue
    val name = line.substringBefore('(')
    val arguments = JSONArray("[" + line.substringAfter('(').substringBeforeLast(')') + "]")
    val settled = CompletableFuture<String>()
    definition.call(name, List(arguments.length()) { fromJson(arguments.get(it)) }, object : Promise {
      override fun resolve(value: Any?) {
        settled.complete(JSONObject.wrap(value)?.toString() ?: "null")
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled.complete("rejected $code: $message")
      }
    })
    println("$line -> ${settled.get()}")
  }
  definition.destroy()
}

/** JSON objects and arrays become the maps and lists that the Expo host passes on. */
private fun fromJson(value: Any?): Any? = when (value) {
  is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
  is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
  else -> value
}
