/*
 * A stand-in for Amplify's AWSS3StoragePlugin (com.amplifyframework:aws-storage-s3 is not served): the storage
 * plugin that Amplify.Storage hands the app's uploads to. It hands each upload to the served S3Client as a PutObject
 * to the bucket, region and endpoint of the "awsS3StoragePlugin" section of amplifyconfiguration.json (the system
 * property s3.endpoint, where set, takes the endpoint's place), path-style, with static placeholder credentials: the
 * S3 stand-in server (stubs/org/valrorex/spotlight/stub/S3StandIn.kt) checks none. Each upload runs on a thread of
 * its own and calls back with its key, or with a StorageException when it fails. The storage calls that the app
 * makes no use of throw UnsupportedOperationException.
 */
package com.amplifyframework.storage.s3

import android.content.Context
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.S3Client
import aws.sdk.kotlin.services.s3.putObject
import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.fromFile
import aws.smithy.kotlin.runtime.net.url.Url
import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.StorageCategoryBehavior
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.StoragePlugin
import com.amplifyframework.storage.TransferState
import com.amplifyframework.storage.operation.StorageUploadFileOperation
import com.amplifyframework.storage.result.StorageUploadFileResult
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

private val unsupported = Proxy.newProxyInstance(StorageCategoryBehavior::class.java.classLoader,
    arrayOf(StorageCategoryBehavior::class.java)) { _, method, _ -> throw UnsupportedOperationException(method.name) }
    as StorageCategoryBehavior

class AWSS3StoragePlugin : StoragePlugin<S3Client>(), StorageCategoryBehavior by unsupported {
    private lateinit var bucket: String
    private lateinit var region: String
    private lateinit var endpoint: String

    override fun getPluginKey() = "awsS3StoragePlugin"

    override fun configure(pluginConfiguration: JSONObject, context: Context) {
        try {
            bucket = pluginConfiguration.getString("bucket")
            region = pluginConfiguration.getString("region")
            endpoint = pluginConfiguration.getString("endpoint")
        } catch (e: JSONException) {
            throw StorageException("The awsS3StoragePlugin configuration is not whole", e,
                "Name the bucket, region and endpoint in amplifyconfiguration.json.")
        }
    }

    override fun uploadFile(key: String, local: File, onSuccess: Consumer<StorageUploadFileResult>,
                            onError: Consumer<StorageException>): StorageUploadFileOperation<*> =
        object : StorageUploadFileOperation<String>(key, UUID.randomUUID().toString(), null, onSuccess, onError) {
            @Volatile private var state = TransferState.WAITING

            override fun getTransferState() = state

            override fun start() {
                state = TransferState.IN_PROGRESS
                thread(name = "s3-upload") {
                    try {
                        runBlocking { put(key, local) }
                        state = TransferState.COMPLETED
                    } catch (e: Exception) {
                        state = TransferState.FAILED
                        onError.accept(StorageException("Upload of $key to $bucket failed", e, "Check the S3 endpoint and the bucket."))
                        return@thread
                    }
                    onSuccess.accept(StorageUploadFileResult.fromKey(key))
                }
            }

            // Pausing, resuming and cancelling throw in this stub, unlike Amplify, whose upload
            // operations support them.
            override fun pause() = throw UnsupportedOperationException("pause")
            override fun resume() = throw UnsupportedOperationException("resume")
            override fun cancel() = throw UnsupportedOperationException("cancel")
        }.apply { start() }

    private suspend fun put(key: String, file: File) = S3Client {
        region = this@AWSS3StoragePlugin.region
        endpointUrl = Url.parse(System.getProperty("s3.endpoint") ?: endpoint)
        forcePathStyle = true
        // This stub uses fixed credentials, while Amplify signs with those of its auth category.
        credentialsProvider = StaticCredentialsProvider { accessKeyId = "PLACEHOLDERKEY"; secretAccessKey = "placeholder-secret" }
    }.use { s3 -> s3.putObject { this.bucket = this@AWSS3StoragePlugin.bucket; this.key = key; body = ByteStream.fromFile(file) } }

    override fun getEscapeHatch(): S3Client = throw UnsupportedOperationException("getEscapeHatch")

    /**
     * This throws in this stub, while Amplify's plugin returns its version.
     */
    override fun getVersion(): String = throw UnsupportedOperationException("getVersion")
}
