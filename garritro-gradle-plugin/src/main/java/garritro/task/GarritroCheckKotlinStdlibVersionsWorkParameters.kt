/*
 * Holds the inputs that the work action reads and passes to the entry point, including its
 * isolated classpath and build service.
 */
package garritro.task

import gratatouille.GratatouilleBuildService
import java.io.File
import org.gradle.api.provider.Property
import org.gradle.workers.WorkParameters

interface GarritroCheckKotlinStdlibVersionsWorkParameters : WorkParameters {

    var classpath: Set<File>

    val gratatouilleBuildService: Property<GratatouilleBuildService>

    var warningAsError: Boolean

    /**
     * May be null and is passed through unchanged.
     */
    var kotlinVersion: String?

    var kotlinStdlibVersions: Set<String>

    var output: File
}
