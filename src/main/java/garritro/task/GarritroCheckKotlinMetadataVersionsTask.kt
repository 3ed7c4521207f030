package garritro.task

import gratatouille.GratatouilleBuildService
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

public fun Project.registerGarritroCheckKotlinMetadataVersionsTask(
  taskName: String = "garritroCheckKotlinMetadataVersions",
  taskDescription: String? = null,
  taskGroup: String? = null,
  extraClasspath: FileCollection? = null,
  warningAsError: Provider<Boolean>,
  kotlinVersion: Provider<String>,
  files: FileCollection,
): TaskProvider<GarritroCheckKotlinMetadataVersionsTask> {
  // The configuration name is shared by every task registered from this artifact, so an existing
  // one is reused rather than registered twice, which would throw.
  val configurationProvider = try {
    configurations.named("gratatouilleComGradleupTapmocTapmocTasks040")
  } catch (e: UnknownDomainObjectException) {
    configurations.register("gratatouilleComGradleupTapmocTapmocTasks040") {
      dependencies.add(this@registerGarritroCheckKotlinMetadataVersionsTask.dependencies.create("com.gradleup.garritro:garritro-tasks:0.4.0"))
    }
  }

  // registerIfAbsent returns the existing service when another task already registered it, so all
  // tasks share one class loader cache.
  gradle.sharedServices.registerIfAbsent("gratatouille2", GratatouilleBuildService::class.java) {}

  return tasks.register(taskName, GarritroCheckKotlinMetadataVersionsTask::class.java) {
    this@register.group = taskGroup
    this@register.description = taskDescription
    this@register.classpath.from(configurationProvider)
    extraClasspath?.let { this@register.classpath.from(it) }
    this@register.warningAsError.set(warningAsError)
    this@register.kotlinVersion.set(kotlinVersion)
    this@register.files.from(files)

    // Each task name gets its own output file under the build directory, so two registrations
    // never write the same path.
    output.set(layout.buildDirectory.file("gtask/$taskName/output"))
  }
}
