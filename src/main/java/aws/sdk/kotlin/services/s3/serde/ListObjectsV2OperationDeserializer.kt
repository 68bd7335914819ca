/*
 * Converts the HTTP response of an S3 ListObjectsV2 call into a ListObjectsV2Response, or throws
 * an S3Exception. On success, the request-charged header and then the XML body fill one shared
 * builder, and correctErrors and build run last. On failure the body is read once and re-attached
 * to a copied call. That copy lets a specialised error deserializer read the body again. The error
 * code parsed from it picks the exception type, and S3 error metadata is then attached to it.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.CommonPrefix
import aws.sdk.kotlin.services.s3.model.EncodingType
import aws.sdk.kotlin.services.s3.model.ListObjectsV2Response
import aws.sdk.kotlin.services.s3.model.Object
import aws.sdk.kotlin.services.s3.model.RequestCharged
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
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal class ListObjectsV2OperationDeserializer : HttpDeserialize<ListObjectsV2Response> {
    /**
     * Success is decided only by the status code. Any non-success status goes to
     * throwListObjectsV2Error, which never returns.
     */
    public override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListObjectsV2Response {
        val response = call.response
        return if (response.status.isSuccess()) {
            val builder = ListObjectsV2Response.Builder()

            // A missing header leaves requestCharged null. A present header is passed through
            // RequestCharged.fromValue.
            builder.requestCharged = response.headers["x-amz-request-charged"]?.let { RequestCharged.fromValue(it) }

            // When readAll yields null, body parsing is skipped and every body-derived field keeps
            // the builder's initial value.
            response.body.readAll()?.let { deserializeListObjectsV2OperationBody(builder, it) }
            // This runs after both the header and the body have been applied, so it sees the fully
            // populated builder before build.
            builder.correctErrors()
            builder.build()
        } else {
            // The function returns Nothing, so this branch still satisfies the
            // ListObjectsV2Response type of the if-expression.
            throwListObjectsV2Error(context, call)
        }
    }
}

internal suspend fun throwListObjectsV2Error(context: ExecutionContext, call: HttpCall): Nothing {
    // The body stream is consumed here, so later readers must use wrappedResponse or httpCall
    // rather than the original call.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val httpCall = call.copy(response = wrappedResponse)
    val errorDetails = try {
        // A 404 with no body has nothing to parse, so the code "NotFound" is synthesized. An empty
        // body with any other status fails checkNotNull below.
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails("NotFound")
        } else {
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        // Every parse failure, including checkNotNull's exception, becomes an S3Exception that
        // keeps the cause. Its metadata is set with null details because none were parsed.
        throw S3Exception("Failed to parse response as 'restXml' error", ex)
            .also { setS3ErrorMetadata(it, httpCall.response, null) }
    }

    // Only "NoSuchBucket" gets its own exception type, built from httpCall so its deserializer can
    // see the re-attached payload. Any other code uses the parsed message.
    val ex: S3Exception = when (errorDetails.code) {
        "NoSuchBucket" -> NoSuchBucketDeserializer().deserialize(context, httpCall)
        else -> S3Exception(errorDetails.message)
    }
    setS3ErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}

/**
 * The builder is mutated in place, and elements absent from the XML leave their fields untouched.
 */
internal fun deserializeListObjectsV2OperationBody(builder: ListObjectsV2Response.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    // Flattened means list items appear as repeated sibling elements named CommonPrefixes or
    // Contents, with no enclosing wrapper element.
    val commonPrefixesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("CommonPrefixes"), Flattened)
    val contentsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Contents"), Flattened)
    val continuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ContinuationToken"))
    val delimiterDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Delimiter"))
    val encodingTypeDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("EncodingType"))
    val isTruncatedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, XmlSerialName("IsTruncated"))
    val keyCountDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("KeyCount"))
    val maxKeysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("MaxKeys"))
    val nameDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Name"))
    val nextContinuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextContinuationToken"))
    val prefixDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Prefix"))
    val startAfterDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("StartAfter"))
    // The root element must be ListBucketResult in the given namespace. Each descriptor is
    // registered here so that findNextFieldIndex can match child elements to an index.
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ListBucketResult"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))

        field(commonPrefixesDescriptor)
        field(contentsDescriptor)
        field(continuationTokenDescriptor)
        field(delimiterDescriptor)
        field(encodingTypeDescriptor)
        field(isTruncatedDescriptor)
        field(keyCountDescriptor)
        field(maxKeysDescriptor)
        field(nameDescriptor)
        field(nextContinuationTokenDescriptor)
        field(prefixDescriptor)
        field(startAfterDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        loop@while (true) {
            // findNextFieldIndex returns null once the struct's elements are exhausted, which ends
            // the loop. Unrecognised elements are skipped, not rejected.
            when (findNextFieldIndex()) {
                commonPrefixesDescriptor.index -> builder.commonPrefixes = deserializer.deserializeList(commonPrefixesDescriptor) {
                    val list = mutableListOf<CommonPrefix>()
                    while (hasNextElement()) {
                        // An element without a value is consumed with deserializeNull and adds no
                        // entry. For example, three items with one empty produce a list of two.
                        if (nextHasValue()) {
                            list.add(deserializeCommonPrefixDocument(deserializer))
                        } else {
                            deserializeNull()
                        }
                    }
                    list
                }
                contentsDescriptor.index -> builder.contents = deserializer.deserializeList(contentsDescriptor) {
                    val list = mutableListOf<Object>()
                    while (hasNextElement()) {
                        if (nextHasValue()) {
                            list.add(deserializeObjectDocument(deserializer))
                        } else {
                            deserializeNull()
                        }
                    }
                    list
                }
                continuationTokenDescriptor.index -> builder.continuationToken = deserializeString()
                delimiterDescriptor.index -> builder.delimiter = deserializeString()
                encodingTypeDescriptor.index -> builder.encodingType = EncodingType.fromValue(deserializeString())
                isTruncatedDescriptor.index -> builder.isTruncated = deserializeBoolean()
                // KeyCount and MaxKeys are read as Int, so the XML text must parse as an integer.
                keyCountDescriptor.index -> builder.keyCount = deserializeInt()
                maxKeysDescriptor.index -> builder.maxKeys = deserializeInt()
                nameDescriptor.index -> builder.name = deserializeString()
                nextContinuationTokenDescriptor.index -> builder.nextContinuationToken = deserializeString()
                prefixDescriptor.index -> builder.prefix = deserializeString()
                startAfterDescriptor.index -> builder.startAfter = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
