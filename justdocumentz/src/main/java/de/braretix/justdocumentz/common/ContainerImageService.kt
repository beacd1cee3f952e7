package de.braretix.justdocumentz.common

import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

@Service
class ContainerImageService {

    private val logger = LoggerFactory.getLogger(ContainerImageService::class.java)

    /**
     * Checks if Podman is available on the system and working.
     * 
     * @return true if Podman is installed and functional, false otherwise
     */
    fun isPodmanAvailable(): Boolean {
        return runCatching {
            // Try to execute a simple Podman command to verify both existence and functionality
            val process = ProcessBuilder("podman", "--version").start()
            val completed = process.waitFor(30, TimeUnit.SECONDS)
            // If the wait timed out, the && skips exitValue(), which would throw on a process that
            // is still running.
            completed && process.exitValue() == 0
        }.getOrDefault(false)
    }

    /**
     * Downloads a Podman container image with progress monitoring.
     * 
     * @param imageName The full image name including registry and tag
     * @return true if the image was successfully downloaded, false otherwise
     */
    fun pullImageWithProgress(imageName: String): Boolean {
        logger.info("=".repeat(80))
        logger.info("🐳 INITIALIZING CONTAINER IMAGE")
        logger.info("Image: $imageName")
        logger.info("This may take a few minutes on first startup...")
        logger.info("=".repeat(80))
        
        val success = performImagePull(imageName)
        
        if (success) {
            logger.info("✅ Container image ready!")
        } else {
            logger.error("❌ Failed to pull container image: $imageName")
        }
        
        return success
    }

    /**
     * Checks if an image exists locally using podman image exists command.
     * 
     * @param imageName The full image name including registry and tag
     * @return true if the image exists locally, false otherwise
     */
    fun imageExists(imageName: String): Boolean {
        return runCatching {
            val process = ProcessBuilder("podman", "image", "exists", imageName).start()
            // Any non-zero exit, including podman itself failing, is read as "not present", so the
            // caller then tries a pull.
            val exitCode = process.waitFor()
            exitCode == 0
        }.onFailure {
            logger.debug("Error checking if image exists: ${it.message}")
        }.getOrDefault(false)
    }
    
    /**
     * Ensures that the specified container image is available, downloading it if necessary.
     *
     * @param imageName The full image name including registry and tag
     * @return true if the image is available, false otherwise
     */
    fun ensureImageAvailable(imageName: String): Boolean {
        if (imageExists(imageName)) {
            logger.info("✅ Container image already available: $imageName")
            return true
        } else {
            logger.info("📥 Container image not found locally, pulling: $imageName")
            return pullImageWithProgress(imageName)
        }
    }

    
    private fun performImagePull(imageName: String): Boolean {
        return runCatching {
            val processBuilder = ProcessBuilder("podman", "pull", imageName)
            // Merging stderr lets one reader drain both streams, so podman cannot block on a full
            // stderr pipe that nobody reads.
            processBuilder.redirectErrorStream(true) // Merge stderr into stdout
            
            val process = processBuilder.start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            
            // Read output in real-time and log it
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                logger.info(line)
            }
            
            // Waiting only after the output is fully read keeps the stdout pipe from filling while
            // podman still writes. There is no timeout here, so a stuck pull blocks this call.
            val exitCode = process.waitFor()
            reader.close()
            
            if (exitCode != 0) {
                // error() throws IllegalStateException, which runCatching catches: it is logged
                // below and the call returns false.
                error("❌ Image pull failed with exit code: $exitCode")
            }
            
            logger.info("🎉 Image pull completed successfully!")
            true
        }.onFailure {
            logger.error("❌ Exception during image pull: ${it.message}", it)
        }.getOrDefault(false)
    }
}
