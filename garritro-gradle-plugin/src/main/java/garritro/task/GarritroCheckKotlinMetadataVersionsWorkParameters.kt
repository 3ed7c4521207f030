/*
 * Plain values that a task copies out of its providers at execution, so the work action can pass
 * them straight to the entry point.
 */
package garritro.task

import gratatouille.GratatouilleBuildService
import java.io.File
import org.gradle.api.provider.Property
import org.gradle.workers.WorkParameters

internal interface GarritroCheckKotlinMetadataVersionsWorkParameters : WorkParameters {
  var classpath: Set<File>

  val gratatouilleBuildService: Property<GratatouilleBuildService>
  var warningAsError: Boolean
  var kotlinVersion: String?
  var files: List<Any>
  var output: File
}
