package de.braretix.justdocumentz.util

import de.braretix.justdocumentz.config.PodmanConfig
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Executes a Podman container with the given command and configuration.
 *
 * This function builds a `podman run --rm --pull=never` command with the specified options, then
 * delegates execution to [executeCommandLine]. The container configuration (memory limits, CPU
 * allocation, PID limits, network mode) is taken from [config].
 *
 * @param command The command to execute inside the container
 * @param config Podman configuration including container settings
 * @param timeout Maximum time to wait for command completion, or null for no timeout
 * @param redirectErrorStream If true, stderr is merged into stdout. If false, they remain
 *   separate. Defaults to true.
 * @param expectedExitCodes Acceptable exit codes. Defaults to 0 only.
 * @throws CommandTimeoutException if execution exceeds the given timeout
 * @throws CommandStartException if the command cannot be started (e.g., podman not installed)
 * @throws CommandInterruptedException if the command execution is interrupted
 * @throws UnexpectedExitCodeException if the exit code is not in expectedExitCodes
 */
fun podmanRun(
  command: List<String>,
  config: PodmanConfig,
  timeout: Duration?,
  redirectErrorStream: Boolean = true,
  expectedExitCodes: Collection<Int> = setOf(0),
): CommandLineResult {
  val podmanBaseCommand = mutableListOf<String>()
  // --rm removes the container after it exits. --pull=never makes the run fail when the image is
  // missing locally instead of downloading it.
  podmanBaseCommand.addAll(listOf("podman", "run", "--rm", "--pull=never"))
  podmanBaseCommand.addAll(config.toArgs())
  if (timeout != null) {
    // Container timeout gets a grace period beyond the process timeout
    val containerTimeout = timeout + 10.toDuration(DurationUnit.SECONDS)
    podmanBaseCommand.add("--timeout=${containerTimeout.inWholeSeconds}")
  }

  // Podman parses its own options only before the image, so the podman flags are placed in front
  // of everything in [command].
  return executeCommandLine(
    command = podmanBaseCommand + command,
    timeout = timeout,
    redirectErrorStream = redirectErrorStream,
    expectedExitCodes = expectedExitCodes,
  )
}

/**
 * Converts PodmanConfig into podman command-line arguments.
 *
 * Translates the config's resource limits and network settings into corresponding podman flags:
 * - `--memory={value}` - Container memory limit (if set)
 * - `--cpus={value}` - Container CPU limit
 * - `--pids-limit={value}` - Maximum number of processes (if set)
 * - `--network={mode}` - Container network mode
 *
 * @return List of command arguments (e.g., ["--memory=1g", "--cpus=2.0"])
 */
fun PodmanConfig.toArgs(): List<String> =
  buildList {
    memory?.let { add("--memory=$it") }
    add("--cpus=$cpus")
    pidsLimit?.let { add("--pids-limit=$it") }
    add("--network=$networkMode")
  }

/**
 * Executes a command line operation with timeout support, output capture, and exception handling.
 *
 * This function starts a process using ProcessBuilder, waits for it to complete (with optional
 * timeout), validates the exit code, and returns the captured output. It automatically handles
 * reading output streams asynchronously to prevent deadlocks when output buffers fill up.
 *
 * @param command The command to execute as a list of command-line arguments
 * @param timeout Maximum time to wait for command completion, or null for no timeout
 * @param redirectErrorStream If true, stderr is merged into stdout. If false, they remain
 *   separate. Defaults to true.
 * @param expectedExitCodes Acceptable exit codes. Defaults to 0 only.
 * @throws CommandTimeoutException if execution exceeds timeout
 * @throws CommandStartException if the command cannot be started (e.g., podman not installed)
 * @throws CommandInterruptedException if the command execution is interrupted
 * @throws UnexpectedExitCodeException if the exit code is not in expectedExitCodes
 */
fun executeCommandLine(
  command: List<String>,
  timeout: Duration?,
  redirectErrorStream: Boolean = true,
  expectedExitCodes: Collection<Int> = setOf(0),
): CommandLineResult {
  // When start() throws IOException, process stays uninitialized. That catch never reads it, and
  // InterruptedException can only occur after start().
  lateinit var process: Process
  try {
    val processBuilder = ProcessBuilder(command).redirectErrorStream(redirectErrorStream)

    process = processBuilder.start()

    // Capture output asynchronously to avoid blocking on process.waitFor()
    val outputFuture =
      CompletableFuture.supplyAsync {
        // If nobody drains the pipe, a child that fills the OS pipe buffer blocks forever and
        // waitFor() never returns.
        process.inputStream.bufferedReader().readText()
      }
    // Capture stderr separately if not merged with stdout
    val stdErrFuture =
      if (!redirectErrorStream) {
        CompletableFuture.supplyAsync {
          process.errorStream.bufferedReader().readText()
        }
      } else {
        null
      }

    // Wait for completion with optional timeout
    val finished =
      if (timeout != null) {
        // The timeout is truncated to whole seconds. For example, 1.5 s waits 1 s, and anything
        // under 1 s waits 0 s.
        process.waitFor(timeout.inWholeSeconds, TimeUnit.SECONDS)
      } else {
        process.waitFor()
        true
      }

    if (!finished) {
      // The kill is requested but not awaited, and the reader futures are left to finish once the
      // pipes close.
      process.destroyForcibly()
      throw CommandTimeoutException(
        command = command,
        timeout = timeout!!.inWholeSeconds,
        unit = TimeUnit.SECONDS,
      )
    }

    // Collect output
    val output = outputFuture.get()
    val stdErr = stdErrFuture?.get()

    val exitCode = process.exitValue()

    if (exitCode !in expectedExitCodes) {
      throw UnexpectedExitCodeException(
        command = command,
        exitCode = exitCode,
        expectedCodes = expectedExitCodes,
        output = output,
        errors = stdErr,
      )
    }

    return CommandLineResult(
      output = output,
      exitCode = exitCode,
    )
  } catch (ex: IOException) {
    // Only IOException from start() is mapped here. ExecutionException from the futures propagates
    // unchanged.
    throw CommandStartException(command = command, cause = ex)
  } catch (ex: InterruptedException) {
    process.destroyForcibly()
    // Restores the interrupt flag so callers further up can still see the interruption.
    Thread.currentThread().interrupt()
    throw CommandInterruptedException(command = command, cause = ex)
  }
}

/** Adds all [args] to the command list, so an option and its value stay on one line. */
fun MutableList<String>.addArgs(vararg args: String) {
  addAll(args)
}
