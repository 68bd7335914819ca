/*
 * Turns the HTTP response of a list-inventory-configurations call into a
 * ListBucketInventoryConfigurationsResponse, or into a thrown S3Exception. The deserializer class
 * checks the status first. A failing status goes to the error function, which never returns. On
 * success, the body function reads the XML body into a response builder. It walks the top-level
 * fields of the result element and fills in the tokens, the truncation flag and the configuration
 * list. The builder is then passed through correctErrors and built.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.InventoryConfiguration
import aws.sdk.kotlin.services.s3.model.ListBucketInventoryConfigurationsResponse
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

internal class ListBucketInventoryConfigurationsOperationDeserializer : HttpDeserialize<ListBucketInventoryConfigurationsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListBucketInventoryConfigurationsResponse {
        val response = call.response
        // The error function returns Nothing, so execution continues past this line only for a
        // success status.
        if (!response.status.isSuccess()) throwListBucketInventoryConfigurationsError(context, call)

        val builder = ListBucketInventoryConfigurationsResponse.Builder()
        // When readAll yields null, nothing is parsed and the response is built from an untouched
        // builder.
        response.body.readAll()?.let { payload -> deserializeListBucketInventoryConfigurationsOperationBody(builder, payload) }
        builder.correctErrors()
        return builder.build()
    }
}

internal suspend fun throwListBucketInventoryConfigurationsError(context: ExecutionContext, originalCall: HttpCall): Nothing {
    // The body is read a single time here, and withPayload puts the buffered bytes on a copied
    // response and call; the metadata calls below receive that copied response.
    val payload = originalCall.response.body.readAll()
    val response = originalCall.response.withPayload(payload)
    val call = originalCall.copy(response = response)

    val errorDetails = runCatching {
        when (payload) {
            // An empty body is accepted only for a 404, which gives code "NotFound". An empty body
            // with any other status makes error() throw, and runCatching routes that into the
            // parse-failure path below.
            null -> when (originalCall.response.status) {
                HttpStatusCode.NotFound -> S3ErrorDetails("NotFound")
                else -> error("unable to parse error from empty response")
            }
            else -> parseS3ErrorResponse(payload)
        }
    }.getOrElse { cause ->
        val err = S3Exception(message = "Failed to parse response as 'restXml' error", cause = cause)
        // Any parse failure, including that empty non-404 case, becomes an S3Exception that keeps
        // the failure as its cause and gets response metadata but no error details.
        setS3ErrorMetadata(err, call.response, null)
        throw err
    }

    // This when has only an else branch, so every code, "NotFound" included, ends as a plain
    // S3Exception with the parsed message and details attached.
    when (errorDetails.code) {
        else -> {
            val err = S3Exception(message = errorDetails.message)
            setS3ErrorMetadata(err, response, errorDetails)
            throw err
        }
    }
}

internal fun deserializeListBucketInventoryConfigurationsOperationBody(builder: ListBucketInventoryConfigurationsResponse.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    // Each descriptor's name must match its XML element name exactly, or that element falls
    // through to skipValue.
    val continuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ContinuationToken"))
    // Flattened means each InventoryConfiguration element sits directly under the result element
    // rather than inside a wrapper element.
    val inventoryConfigurationListDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("InventoryConfiguration"), Flattened)
    val truncatedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, XmlSerialName("IsTruncated"))
    val nextContinuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextContinuationToken"))
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ListInventoryConfigurationsResult"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(continuationTokenDescriptor)
        field(inventoryConfigurationListDescriptor)
        field(truncatedDescriptor)
        field(nextContinuationTokenDescriptor)
    }
    deserializer.deserializeStruct(objDescriptor) {
        // Fields are read until findNextFieldIndex returns null at the end of the result element;
        // unrecognised elements are skipped instead of failing the parse.
        loop@while (true) {
            when (findNextFieldIndex()) {
                continuationTokenDescriptor.index -> builder.continuationToken = deserializeString()
                inventoryConfigurationListDescriptor.index -> builder.inventoryConfigurationList = deserializer.deserializeList(inventoryConfigurationListDescriptor) {
                    val list = mutableListOf<InventoryConfiguration>()
                    while (hasNextElement()) {
                        // An element with no value is consumed by deserializeNull and then
                        // dropped, so the list holds only parsed configurations; for example,
                        // three elements with one empty give a list of two.
                        val configuration = if (nextHasValue()) {
                            deserializeInventoryConfigurationDocument(deserializer)
                        } else {
                            deserializeNull()
                            null
                        }
                        if (configuration != null) {
                            list.add(configuration)
                        }
                    }
                    list
                }
                // These scalar fields are assigned only when their elements appear; otherwise the
                // builder is left as it was for them.
                truncatedDescriptor.index -> builder.isTruncated = deserializeBoolean()
                nextContinuationTokenDescriptor.index -> builder.nextContinuationToken = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
