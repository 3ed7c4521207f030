/*
 * Calls the checks directly with a logger that records "level message" strings and an output file
 * in a temporary folder. The jar helper writes a one-entry jar whose module metadata has the
 * chosen version. The tests cover the one-minor-ahead rule, including the 1.9-to-2.0 case, and the
 * comparison by major.minor only. They also cover the throw when warnings are errors, the skip
 * when there is no target, and the rejection of malformed targets.
 */
package garritro.task

import java.io.File
import java.util.function.BiConsumer
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.metadata.jvm.JvmMetadataVersion
import kotlin.metadata.jvm.KmModule
import kotlin.metadata.jvm.KotlinModuleMetadata
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class ChecksTest {
  @get:Rule
  val folder = TemporaryFolder()
  private val warnings = mutableListOf<String>()
  /**
   * The recorded level is the checks' WARN value, 3, which is why expected messages start with "3
   * ".
   */
  private val logger = BiConsumer<Int, String> { level, message -> warnings += "$level $message" }
  /**
   * Returns a new File on each access; the file exists only once a check has written it.
   */
  private val output get() = File(folder.root, "output")

  /**
   * The version is in the file name, so the reports can be told apart by jar.
   */
  private fun jar(major: Int, minor: Int) = folder.newFile("lib-$major.$minor.jar").apply {
    JarOutputStream(outputStream()).use {
      it.putNextEntry(JarEntry("META-INF/lib.kotlin_module"))
      it.write(KotlinModuleMetadata(KmModule(), JvmMetadataVersion(major, minor, 0)).write())
    }
  }

  @Test
  fun metadataIsReadUpToOneMinorAhead() {
    // Target 2.0 reads up to 2.1: the 2.1 jar passes and the 2.2 jar is the only report.
    checkKotlinMetadataVersions(logger, false, "2.0.0", listOf(jar(2, 1), jar(2, 2)), output)
    // 1.9 reads up to 2.0 as a special case, so this call adds no warning.
    checkKotlinMetadataVersions(logger, false, "1.9.24", listOf(jar(2, 0)), output)
    assertEquals(
      listOf("3 lib-2.2.jar: META-INF/lib.kotlin_module has Kotlin metadata 2.2.0, which Kotlin 2.0.0 can't read"),
      warnings,
    )
  }

  @Test
  fun stdlibComparesMajorMinorOnly() {
    // 1.9.25 shares the 1.9 of the target and passes; the two newer versions become one warning
    // joined by a newline.
    checkKotlinStdlibVersions(logger, false, "1.9.0", setOf("1.9.25", "2.0.20", "2.1.0"), output)
    assertEquals(
      listOf(
        "3 kotlin-stdlib 2.0.20 is newer than the target Kotlin version 1.9.0\n" +
          "kotlin-stdlib 2.1.0 is newer than the target Kotlin version 1.9.0"
      ),
      warnings,
    )
    assertTrue(output.readText().startsWith("Checked kotlin-stdlib versions"))
  }

  @Test
  fun reportFailsWithWarningAsError() {
    val e = assertFailsWith<IllegalStateException> {
      checkKotlinStdlibVersions(logger, true, "1.9.0", setOf("2.0.20"), output)
    }
    assertEquals("kotlin-stdlib 2.0.20 is newer than the target Kotlin version 1.9.0", e.message)
    assertEquals(listOf(), warnings)
    // The check throws before writeText, so no output file is left.
    assertTrue(!output.exists())
  }

  @Test
  fun noTargetChecksNothing() {
    // The set is never parsed because a null target returns first, even with warnings as errors.
    checkKotlinStdlibVersions(logger, true, null, setOf("abc"), output)
    assertEquals("No target Kotlin version: nothing checked\n", output.readText())
  }

  @Test
  fun malformedVersionFails() {
    // "2" lacks a minor part and "abc" has no numeric major; the empty files list shows that
    // parsing the target alone fails.
    for (version in listOf("2", "abc")) {
      val e = assertFailsWith<IllegalArgumentException> {
        checkKotlinMetadataVersions(logger, false, version, listOf(), output)
      }
      assertEquals("'$version' is not a major.minor version", e.message)
    }
  }
}
