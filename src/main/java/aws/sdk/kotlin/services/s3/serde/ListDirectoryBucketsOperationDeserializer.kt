/*
 * Turns the HTTP response of a directory-bucket listing into a ListDirectoryBucketsResponse, or
 * throws an S3Exception for a non-success status. deserialize checks the status first; failures go
 * to throwListDirectoryBucketsError, which reads the body, parses an error document and always
 * throws. A successful body goes to deserializeListDirectoryBucketsOperationBody, which walks the
 * XML root and fills the builder with the bucket list and the continuation token, before
 * correctErrors and build run.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.ListDirectoryBucketsResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlCollectionName
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal class ListDirectoryBucketsOperationDeserializer: HttpDeserialize<ListDirectoryBucketsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListDirectoryBucketsResponse {
        // The error path returns Nothing, so only success statuses reach the builder.
        if (!call.response.status.isSuccess()) throwListDirectoryBucketsError(context, call)

        val builder = ListDirectoryBucketsResponse.Builder()
        
        val payload = call.response.body.readAll()
        // With a null body no field is set, and the builder is still corrected and built.
        if (payload != null) deserializeListDirectoryBucketsOperationBody(builder, payload)
        builder.correctErrors()
        
        return builder.build()
    }
}

/**
 * Parse failures, including an empty non-404 body, become an S3Exception that wraps the cause and
 * carries no error details.
 */
private suspend fun throwListDirectoryBucketsError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The copy carries the bytes already read, because the original body has been consumed by
    // readAll.
    val call = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        when {
            // An empty 404 body carries no error document, so it is reported as "NotFound"
            payload == null && call.response.status == HttpStatusCode.NotFound -> S3ErrorDetails("NotFound")
            payload == null -> error("unable to parse error from empty response")
            else -> parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        val exception = S3Exception("Failed to parse response as 'restXml' error", ex)
        setS3ErrorMetadata(exception, call.response, null)
        throw exception
    }
    
    // Every code falls into else, so no error maps to a more specific exception type.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    setS3ErrorMetadata(exception, call.response, errorDetails)
    throw exception
}

private fun deserializeListDirectoryBucketsOperationBody(builder: ListDirectoryBucketsResponse.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    val continuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ContinuationToken"))
    val bucketsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Buckets"), XmlCollectionName("Bucket"))
    
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ListDirectoryBucketsOutput"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(bucketsDescriptor)
        field(continuationTokenDescriptor)
    }
    
    // Loops until findNextFieldIndex returns null at the end of the root element; unknown fields
    // are skipped, so extra elements are tolerated.
    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The token stays unset when the element is absent.
                continuationTokenDescriptor.index -> builder.continuationToken = deserializeString()
                bucketsDescriptor.index -> builder.buckets = buildList {
                    deserializer.deserializeList(bucketsDescriptor) {
                        while (hasNextElement()) {
                            // Empty elements are consumed so the reader moves past them, then
                            // dropped, so the list holds only buckets that have content.
                            val bucket = if (nextHasValue()) {
                                deserializeBucketDocument(deserializer)
                            }else {
                                deserializeNull()
                                null
                            }
                            if (bucket != null) add(bucket)
                        }
                    }
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
    
}
