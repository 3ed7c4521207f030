@file:JvmName("GarritroCheckKotlinStdlibVersionsEntryPoint")

package garritro.task

import java.io.File
import java.util.function.BiConsumer

// The work action calls the single method of this class: the check lives in another file.
fun run(
  logger: BiConsumer<Int, String>,
  warningAsError: Boolean,
  kotlinVersion: String?,
  kotlinStdlibVersions: Set<String>,
  output: File,
) = checkKotlinStdlibVersions(logger, warningAsError, kotlinVersion, kotlinStdlibVersions, output)
