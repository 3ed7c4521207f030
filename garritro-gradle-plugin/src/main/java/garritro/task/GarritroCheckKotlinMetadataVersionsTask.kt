/*
 * Registers and runs a cacheable Gradle task that hands a set of files, an optional Kotlin version
 * and a warning-as-error flag to an entry point loaded from a separate classpath. The registration
 * function finds or creates the dependency configuration that supplies that classpath. It also
 * makes sure the shared build service exists and wires the caller's providers into the task
 * properties. At execution the task action resolves every property into plain values on the work
 * parameters and submits GarritroCheckKotlinMetadataVersionsWorkAction. That action loads the
 * entry point through the build service's class loader.
 */
package garritro.task

import gratatouille.GratatouilleBuildService
import gratatouille.isolate
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.ServiceReference
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.workers.WorkerExecutor

/**
 * Safe to call repeatedly with different task names, since the configuration and service are
 * looked up before being created and each task gets its own output path.
 */
public fun Project.registerGarritroCheckKotlinMetadataVersionsTask(
  taskName: String = "garritroCheckKotlinMetadataVersions",
  taskDescription: String? = null,
  taskGroup: String? = null,
  extraClasspath: FileCollection? = null,
  warningAsError: Provider<Boolean>,
  kotlinVersion: Provider<String>,
  files: FileCollection,
): TaskProvider<GarritroCheckKotlinMetadataVersionsTask> {
  val configurationProvider = try {
    // named throws UnknownDomainObjectException when the configuration does not exist yet, so only
    // the first call takes the register branch and later calls reuse it.
    configurations.named("gratatouilleComGradleupTapmocTapmocTasks040")
  } catch (e: UnknownDomainObjectException) {
    configurations.register("gratatouilleComGradleupTapmocTapmocTasks040") {
      dependencies.add(this@registerGarritroCheckKotlinMetadataVersionsTask.dependencies.create("com.gradleup.garritro:garritro-tasks:0.4.0"))
    }
  }

  // registerIfAbsent keeps this idempotent; the name must equal the one in the task's
  // @ServiceReference or the task cannot obtain the service.
  gradle.sharedServices.registerIfAbsent("gratatouille2", GratatouilleBuildService::class.java) {}

  return tasks.register(taskName, GarritroCheckKotlinMetadataVersionsTask::class.java) {
    this@register.group = taskGroup
    this@register.description = taskDescription
    // Passing the provider defers resolving the configuration until the classpath files are read
    // in the task action.
    this@register.classpath.from(configurationProvider)
    extraClasspath?.let { this@register.classpath.from(it) }
    this@register.warningAsError.set(warningAsError)
    this@register.kotlinVersion.set(kotlinVersion)
    this@register.files.from(files)

    // For example, taskName "checkMeta" gives build/gtask/checkMeta/output.
    output.set(layout.buildDirectory.file("gtask/$taskName/output"))
  }
}

@CacheableTask
public abstract class GarritroCheckKotlinMetadataVersionsTask : DefaultTask() {
  @get:Classpath
  public abstract val classpath: ConfigurableFileCollection

  @get:Input
  public abstract val warningAsError: Property<Boolean>

  /**
   * When unset, the task action passes null to the work parameters instead of failing.
   */
  @get:Optional
  @get:Input
  public abstract val kotlinVersion: Property<String>

  /**
   * Only file names and contents feed the cache key, so the same files under other directories
   * still hit the cache.
   */
  @get:InputFiles
  @get:PathSensitive(PathSensitivity.NAME_ONLY)
  public abstract val files: ConfigurableFileCollection

  @get:OutputFile
  public abstract val output: RegularFileProperty

  @get:ServiceReference("gratatouille2")
  public abstract val gratatouilleBuildService: Property<GratatouilleBuildService>

  @get:Inject
  public abstract val workerExecutor: WorkerExecutor

  @TaskAction
  public fun taskAction() {
    // No worker isolation is requested, so the work runs in the build process.
    val workQueue = workerExecutor.noIsolation()
    workQueue.submit(
      GarritroCheckKotlinMetadataVersionsWorkAction::class.java
    ) {
      gratatouilleBuildService.set(this@GarritroCheckKotlinMetadataVersionsTask.gratatouilleBuildService)
      this.classpath = this@GarritroCheckKotlinMetadataVersionsTask.classpath.files
      // get() requires warningAsError to be set, unlike the optional kotlinVersion.
      this.warningAsError = this@GarritroCheckKotlinMetadataVersionsTask.warningAsError.get().isolate()
      this.kotlinVersion = this@GarritroCheckKotlinMetadataVersionsTask.kotlinVersion.orNull?.isolate()
      // The resolved files are copied into a list because the work parameters hold plain values
      // rather than file collections.
      this.files = this@GarritroCheckKotlinMetadataVersionsTask.files.files.toList()
      this.output = this@GarritroCheckKotlinMetadataVersionsTask.output.asFile.get()
    }
  }
}
