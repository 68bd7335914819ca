/*
 * Builds the HTTP request for an S3 SelectObjectContent call. The serializer sets POST, places the
 * object key in the path with fixed query parameters, and copies optional encryption and
 * bucket-owner values into headers. It then fills the body with XML from
 * serializeSelectObjectContentOperationBody, which writes each present member and hands nested
 * structures to their own document serializers. The Content-Type check has to run last because it
 * inspects the finished body.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.SelectObjectContentRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.asSdkSerializable
import aws.smithy.kotlin.runtime.serde.serializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName
import aws.smithy.kotlin.runtime.serde.xml.XmlSerializer
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

class SelectObjectContentOperationSerializer : HttpSerialize<SelectObjectContentRequest> {
    override suspend fun serialize(context: ExecutionContext, input: SelectObjectContentRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // key shape bound to URI
            requireNotNull(input.key) { "key is bound to the URI and must not be null" }
            // The key is split on "/" and each piece is encoded separately, so slashes stay path
            // separators while other reserved characters inside a piece are escaped; the key
            // "reports/q1.csv" becomes the segments "reports" and "q1.csv".
            path.encodedSegments {
                "${input.key}".split("/").mapTo(this) { PercentEncoding.SmithyLabel.encode(it) }
            }
            // These query parameters are fixed and added on every call regardless of input; they
            // are supplied in decoded form, so encoding is left to the URL builder.
            parameters.decodedParameters {
                add("select", "")
                add("select-type", "2")
                add("x-id", "SelectObjectContent")
            }
        }
        builder.headers {
            // Each header is sent only when its member is neither null nor empty, so an empty
            // string counts as absent; isNullOrEmpty also smart-casts the member to String for
            // append.
            if (!input.expectedBucketOwner.isNullOrEmpty()) { append("x-amz-expected-bucket-owner", input.expectedBucketOwner) }
            if (!input.sseCustomerAlgorithm.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-algorithm", input.sseCustomerAlgorithm) }
            if (!input.sseCustomerKey.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-key", input.sseCustomerKey) }
            if (!input.sseCustomerKeyMd5.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-key-MD5", input.sseCustomerKeyMd5) }
        }
        // The body is set even when every body member is null.
        val payload = serializeSelectObjectContentOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)

        // setMissing keeps any Content-Type already present instead of replacing it.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/xml")
        }

        return builder
    }
}

/**
 * Writes the request's members that travel in the body as one SelectObjectContentRequest XML
 * document; absent members are left out.
 */
private fun serializeSelectObjectContentOperationBody(context: ExecutionContext, input: SelectObjectContentRequest): ByteArray {
    val serializer = XmlSerializer()
    val expressionDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Expression"))
    val expressionTypeDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("ExpressionType"))
    val inputSerializationDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("InputSerialization"))
    val outputSerializationDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("OutputSerialization"))
    val requestProgressDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("RequestProgress"))
    val scanRangeDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("ScanRange"))
    // The root element takes its name and namespace from these traits.
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("SelectObjectContentRequest"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(expressionDescriptor)
        field(expressionTypeDescriptor)
        field(inputSerializationDescriptor)
        field(outputSerializationDescriptor)
        field(requestProgressDescriptor)
        field(scanRangeDescriptor)
    }

    serializer.serializeStruct(objDescriptor) {
        // Each member is written only when non-null, in the order of these calls; the enum is
        // written as its value string, and nested structures are wrapped with asSdkSerializable so
        // their own serializer writes their children.
        input.expression?.let { field(expressionDescriptor, it) }
        input.expressionType?.let { field(expressionTypeDescriptor, it.value) }
        input.inputSerialization?.let { field(inputSerializationDescriptor, asSdkSerializable(it, ::serializeInputSerializationDocument)) }
        input.outputSerialization?.let { field(outputSerializationDescriptor, asSdkSerializable(it, ::serializeOutputSerializationDocument)) }
        input.requestProgress?.let { field(requestProgressDescriptor, asSdkSerializable(it, ::serializeRequestProgressDocument)) }
        input.scanRange?.let { field(scanRangeDescriptor, asSdkSerializable(it, ::serializeScanRangeDocument)) }
    }
    return serializer.toByteArray()
}
