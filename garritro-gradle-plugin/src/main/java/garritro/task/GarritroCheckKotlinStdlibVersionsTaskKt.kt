/*
 * Registers the stdlib version check task, wiring the caller's providers into its properties. It
 * shares the configuration name, dependency and service name with the metadata registration, so
 * registering both tasks in one project yields a single configuration and a single build service.
 */
@file:JvmName("GarritroCheckKotlinStdlibVersionsTaskKt")

package garritro.task

import gratatouille.GratatouilleBuildService
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

public fun Project.registerGarritroCheckKotlinStdlibVersionsTask(
  taskName: String = "garritroCheckKotlinStdlibVersions",
  taskDescription: String? = null,
  taskGroup: String? = null,
  extraClasspath: FileCollection? = null,
  warningAsError: Provider<Boolean>,
  kotlinVersion: Provider<String?>,
  kotlinStdlibVersions: Provider<Set<String>>,
): TaskProvider<GarritroCheckKotlinStdlibVersionsTask> {
  // Lookup first, registration only when the lookup throws, so repeated calls reuse one
  // configuration.
  val configurationProvider = try {
    configurations.named("gratatouilleComGradleupTapmocTapmocTasks040")
  } catch (e: UnknownDomainObjectException) {
    configurations.register("gratatouilleComGradleupTapmocTapmocTasks040") {
      dependencies.add(this@registerGarritroCheckKotlinStdlibVersionsTask.dependencies.create("com.gradleup.garritro:garritro-tasks:0.4.0"))
    }
  }

  // The service name must match the task's @ServiceReference.
  gradle.sharedServices.registerIfAbsent("gratatouille2", GratatouilleBuildService::class.java) {}

  return tasks.register(taskName, GarritroCheckKotlinStdlibVersionsTask::class.java) {
    this@register.group = taskGroup
    this@register.description = taskDescription
    this@register.classpath.from(configurationProvider)
    extraClasspath?.let { this@register.classpath.from(it) }
    this@register.warningAsError.set(warningAsError)
    this@register.kotlinVersion.set(kotlinVersion)
    this@register.kotlinStdlibVersions.set(kotlinStdlibVersions)

    // Output goes under build/gtask/<taskName>/output, keeping tasks with different names apart.
    output.set(layout.buildDirectory.file("gtask/$taskName/output"))
  }
}
