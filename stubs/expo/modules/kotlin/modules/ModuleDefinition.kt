// Stand-in for the Expo modules runtime's module definition DSL. The definition it builds lets the
// host call an AsyncFunction by name with JS-style arguments and run the OnDestroy body.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val onDestroy: () -> Unit,
) {
  /** Calls the function [functionName] as the app would, with its arguments as JavaScript sent them. */
  fun call(functionName: String, args: List<Any?>, promise: Promise) {
    val function = functions[functionName]
      ?: throw IllegalArgumentException("No function $functionName in module $name")
    function(args, promise)
  }

  fun destroy() = onDestroy()
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = register(name, 0) { _, p -> body(p) }

  inline fun <reified A : Any> AsyncFunction(name: String, noinline body: (A, Promise) -> Unit) =
    register(name, 1) { args, p -> body(convert(args[0], A::class.javaObjectType) as A, p) }

  inline fun <reified A : Any, reified B : Any> AsyncFunction(name: String, noinline body: (A, B, Promise) -> Unit) =
    register(name, 2) { args, p ->
      body(convert(args[0], A::class.javaObjectType) as A, convert(args[1], B::class.javaObjectType) as B, p)
    }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi internal fun register(name: String, arity: Int, function: (List<Any?>, Promise) -> Unit) {
    functions[name] = { args, promise ->
      require(args.size == arity) { "$name takes $arity arguments, got ${args.size}" }
      function(args, promise)
    }
  }

  /** JavaScript has one number type: it becomes the Int or Float that the lambda declares. */
  @PublishedApi internal fun convert(value: Any?, type: Class<*>): Any? = when {
    value !is Number -> value
    type == Int::class.javaObjectType -> value.toInt()
    type == Float::class.javaObjectType -> value.toFloat()
    else -> value
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
