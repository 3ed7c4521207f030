// Stands in for the gratatouille runtime's helpers, an outside library that can't be used here.
package gratatouille

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * The value with its sets and lists copied, element by element, into plain collections; any other
 * value as it is.
 */
@Suppress("UNCHECKED_CAST")
fun <T> T.isolate(): T = when (this) {
  is Set<*> -> mapTo(LinkedHashSet()) { it.isolate() }
  is List<*> -> map { it.isolate() }
  else -> this
} as T

/**
 * Invokes the method and rethrows what it throws rather than the reflection wrapper.
 */
fun Method.invokeOrUnwrap(receiver: Any?, vararg args: Any?): Any? = try {
  invoke(receiver, *args)
} catch (e: InvocationTargetException) {
  throw e.targetException
}
