package de.braretix.justdocumentz.conversions.document

import de.braretix.justdocumentz.util.executeCommandLine
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import org.springframework.stereotype.Service

@Service
class FileTypeDetectionService {
  /**
   * Detects the file type using the `file` command.
   * @return The detected file type as a string.
   */
  fun detectType(inputFile: Path): String {
    // Example: "x.pdf: PDF document, version 1.4" becomes "PDF document". The text after the first
    // colon is kept, then the part before the first comma, then the leading space is removed and
    // runs of spaces are squeezed. LC_ALL=C keeps the wording of `file` independent of the locale.
    val (stdout) =
      executeCommandLine(
        listOf(
          "sh",
          "-c",
          // The path is passed as a positional argument so the shell never parses it
          "LC_ALL=C file \"\$1\" | cut -d ':' -f 2- | cut -d ',' -f 1 | sed -e 's| ||' | sed -e 's| \\+| |g'",
          "sh",
          inputFile.toString()
        ),
        timeout = 30.seconds
      )
    return stdout.trim()
  }

  /**
   * Checks whether the input file is an archive that contains a document of
   * Microsoft Office.
   */
  fun isMsOfficeArchive(inputFile: Path): Boolean {
    // grep -c exits with 1 when it counts zero matches, so 1 is an expected exit code.
    val (stdout, retval) =
      executeCommandLine(
        listOf(
          "sh",
          "-c",
          "unzip -v \"\$1\" | grep -c 'docProps/app.xml'",
          "sh",
          inputFile.toString()
        ),
        timeout = 30.seconds,
        expectedExitCodes = setOf(0, 1)
      )
    // The result is true only when grep succeeded and counted at least one entry.
    return retval == 0 && stdout.trim().toInt() > 0
  }
}
