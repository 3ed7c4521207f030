/*
 * Two checks compare dependencies with a target Kotlin version by major.minor only. One flags
 * kotlin-stdlib versions newer than the target. The other opens every jar, reads each META-INF
 * .kotlin_module entry, and flags metadata newer than the target can read. Both pass a problems
 * lambda to check, which does nothing without a target. It throws or logs the joined report and
 * writes the output file only when it does not throw.
 */
package garritro.task

import java.io.File
import java.util.function.BiConsumer
import java.util.jar.JarFile
import kotlin.metadata.jvm.KotlinModuleMetadata

// Gradle's LogLevel.WARN ordinal
private const val WARN = 3

/**
 * Example: with target "1.9.0", "1.9.25" parses to 1.9 and passes, while "2.0.20" parses to 2.0
 * and is reported; a malformed stdlib version makes majorMinor throw.
 */
fun checkKotlinStdlibVersions(
  logger: BiConsumer<Int, String>,
  warningAsError: Boolean,
  kotlinVersion: String?,
  kotlinStdlibVersions: Set<String>,
  output: File,
) = check(logger, warningAsError, kotlinVersion, output, "kotlin-stdlib versions $kotlinStdlibVersions") { target ->
  kotlinStdlibVersions.filter { majorMinor(it) > target }
    .map { "kotlin-stdlib $it is newer than the target Kotlin version $kotlinVersion" }
}

/**
 * Each element of files must be a File, or the cast throws; entries that are not regular files,
 * such as directories, are skipped.
 */
fun checkKotlinMetadataVersions(
  logger: BiConsumer<Int, String>,
  warningAsError: Boolean,
  kotlinVersion: String?,
  files: List<Any>,
  output: File,
) = check(logger, warningAsError, kotlinVersion, output, "the Kotlin metadata of ${files.size} files") { target ->
  // A compiler reads metadata up to one minor version ahead of its own; 1.9 reads 2.0.
  val readable = if (target == KotlinVersion(1, 9)) KotlinVersion(2, 0) else KotlinVersion(target.major, target.minor + 1)
  files.map { it as File }.filter { it.isFile }.flatMap { jar ->
    JarFile(jar).use { jarFile ->
      jarFile.entries().toList()
        .filter { it.name.startsWith("META-INF/") && it.name.endsWith(".kotlin_module") }
        .mapNotNull { entry ->
          val version = KotlinModuleMetadata.read(jarFile.getInputStream(entry).readBytes()).version
          // The patch is ignored: with target 2.0 the limit is 2.1, so metadata 2.1.5 passes and
          // 2.2.0 is reported.
          if (KotlinVersion(version.major, version.minor) <= readable) null
          else "${jar.name}: ${entry.name} has Kotlin metadata $version, which Kotlin $kotlinVersion can't read"
        }
    }
  }
}

/**
 * Writes the output when the check passes; its problems are warnings, or the failure's message when
 * [warningAsError] is true. With no [kotlinVersion], nothing is checked.
 */
private fun check(
  logger: BiConsumer<Int, String>,
  warningAsError: Boolean,
  kotlinVersion: String?,
  output: File,
  checked: String,
  problems: (target: KotlinVersion) -> List<String>,
) {
  // Returns before anything is parsed, so with no target even malformed stdlib versions are never
  // checked.
  if (kotlinVersion == null) {
    output.writeText("No target Kotlin version: nothing checked\n")
    return
  }
  // A malformed target throws IllegalArgumentException here, before the problems lambda runs or
  // any jar is opened.
  val report = problems(majorMinor(kotlinVersion)).joinToString("\n")
  if (report.isNotEmpty()) {
    // error throws IllegalStateException carrying the report, so nothing is logged and the output
    // file is not written.
    if (warningAsError) error(report)
    // All problems go out as one warning, joined by newlines.
    logger.accept(WARN, report)
  }
  output.writeText("Checked $checked against Kotlin $kotlinVersion\n")
}

/**
 * Only the first two dot-separated parts count: "1.9.25" gives 1.9, while "2" (no minor), "abc" or
 * "1.9-RC" (where "9-RC" is not an int) fail the require. KotlinVersion also rejects components
 * outside 0..255.
 */
internal fun majorMinor(version: String): KotlinVersion {
  val parts = version.split(".")
  val major = parts[0].toIntOrNull()
  val minor = parts.getOrNull(1)?.toIntOrNull()
  require(major != null && minor != null) { "'$version' is not a major.minor version" }
  return KotlinVersion(major, minor)
}
