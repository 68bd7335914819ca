/*
 * Turns the HTTP response of an intelligent-tiering configuration lookup into a typed result or a
 * thrown S3Exception. A non-success status hands the call to the error function, which returns
 * Nothing, so the builder code only runs on success. On success the whole body is read and, if
 * present, parsed into the configuration; an absent body leaves that field unset.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.GetBucketIntelligentTieringConfigurationResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketIntelligentTieringConfigurationOperationDeserializer : HttpDeserialize<GetBucketIntelligentTieringConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetBucketIntelligentTieringConfigurationResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwGetBucketIntelligentTieringConfigurationError(context, call)

        val builder = GetBucketIntelligentTieringConfigurationResponse.Builder()
        response.body.readAll()?.let {
            builder.intelligentTieringConfiguration = deserializeIntelligentTieringConfigurationPayload(it)
        }

        builder.correctErrors()
        return builder.build()
    }
}

/**
 * Reads the body once and wraps the response around those bytes, so parsing and error metadata
 * both see the same payload after the stream is spent.
 */
internal suspend fun throwGetBucketIntelligentTieringConfigurationError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()

    val wrappedResponse = call.response.withPayload(payload)
    val callWithBody = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 response with an empty body is reported as "NotFound".
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails("NotFound")
        } else {
            // A null body with any status other than 404 fails here and ends in the parse-failure
            // branch below.
            check(payload != null) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        val parseException = S3Exception("Failed to parse response as 'restXml' error", ex)
        setS3ErrorMetadata(parseException, callWithBody.response, null)
        throw parseException
    }

    // Every code falls through to else, so any parsed error becomes a plain S3Exception with its
    // message.
    val ex = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }

    setS3ErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}
