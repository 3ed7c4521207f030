// Stands in for the gratatouille runtime's build service, an outside library that can't be used here.
package gratatouille

import java.io.File
import java.net.URLClassLoader
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Keeps one class loader per classpath for the whole build. Their parent is the platform class
 * loader, so neither Gradle's classes nor the plugin's leak into the code they load.
 */
abstract class GratatouilleBuildService : BuildService<BuildServiceParameters.None>, AutoCloseable {
  private val classloaders = mutableMapOf<Set<File>, URLClassLoader>()

  @Synchronized
  fun classloader(classpath: Set<File>): ClassLoader = classloaders.getOrPut(classpath) {
    URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
  }

  @Synchronized
  override fun close() {
    classloaders.values.forEach { it.close() }
    classloaders.clear()
  }
}
