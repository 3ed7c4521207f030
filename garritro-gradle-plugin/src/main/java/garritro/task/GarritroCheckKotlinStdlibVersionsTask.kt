/*
 * Cacheable task with the same structure as the metadata check, except that it takes a set of
 * Kotlin stdlib version strings instead of files. Its action resolves the build service reference,
 * classpath, flag, optional Kotlin version and version set into work parameters. It then submits
 * GarritroCheckKotlinStdlibVersionsWorkAction without isolation. The registration function in
 * GarritroCheckKotlinStdlibVersionsTaskKt is what fills these properties.
 */
package garritro.task

import gratatouille.GratatouilleBuildService
import gratatouille.isolate
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.services.ServiceReference
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkerExecutor

@CacheableTask
public abstract class GarritroCheckKotlinStdlibVersionsTask : DefaultTask() {
  @get:Classpath
  public abstract val classpath: ConfigurableFileCollection

  @get:Input
  public abstract val warningAsError: Property<Boolean>

  /**
   * Optional, so an absent version reaches the work parameters as null through orNull.
   */
  @get:Optional
  @get:Input
  public abstract val kotlinVersion: Property<String?>

  /**
   * Being a set, duplicate version strings collapse to one entry before they reach the cache key.
   */
  @get:Input
  public abstract val kotlinStdlibVersions: SetProperty<String>

  @get:OutputFile
  public abstract val output: RegularFileProperty

  @get:ServiceReference("gratatouille2")
  public abstract val gratatouilleBuildService: Property<GratatouilleBuildService>

  @get:Inject
  public abstract val workerExecutor: WorkerExecutor

  @TaskAction
  public fun taskAction() {
    val workQueue = workerExecutor.noIsolation()
    workQueue.submit(
      GarritroCheckKotlinStdlibVersionsWorkAction::class.java
    ) {
      gratatouilleBuildService.set(this@GarritroCheckKotlinStdlibVersionsTask.gratatouilleBuildService)
      this.classpath = this@GarritroCheckKotlinStdlibVersionsTask.classpath.files
      this.warningAsError = this@GarritroCheckKotlinStdlibVersionsTask.warningAsError.get().isolate()
      this.kotlinVersion = this@GarritroCheckKotlinStdlibVersionsTask.kotlinVersion.orNull?.isolate()
      // The set is isolated so the worker receives its own value rather than the live property.
      this.kotlinStdlibVersions = this@GarritroCheckKotlinStdlibVersionsTask.kotlinStdlibVersions.get().isolate()
      this.output = this@GarritroCheckKotlinStdlibVersionsTask.output.asFile.get()
    }

  }
}
