@file:JvmName("GarritroCheckKotlinMetadataVersionsEntryPoint")

package garritro.task

import java.io.File
import java.util.function.BiConsumer

// The work action calls the single method of this class: the check lives in another file.
fun run(
  logger: BiConsumer<Int, String>,
  warningAsError: Boolean,
  kotlinVersion: String?,
  files: List<Any>,
  output: File,
) = checkKotlinMetadataVersions(logger, warningAsError, kotlinVersion, files, output)
