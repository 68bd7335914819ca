/*
 * Builds the HTTP request that lists in-progress multipart uploads. It is a GET with a
 * trailing-slash path and a valueless "uploads" query flag. Each request field that is set adds
 * one query parameter or header. Fields left null add nothing to the request.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListMultipartUploadsRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

class ListMultipartUploadsOperationSerializer : HttpSerialize<ListMultipartUploadsRequest> {
    override suspend fun serialize(context: ExecutionContext, input: ListMultipartUploadsRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // The flag is added in its own block, without the label encoding used below, and
                // its empty value makes it a bare marker.
                add("uploads", "")
            }
            // Each optional field is added only when non-null and is encoded with SmithyLabel;
            // enums send their wire value, and maxUploads is turned to text, so 50 becomes "50".
            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                input.delimiter?.let { add("delimiter", it) }
                input.encodingType?.let { add("encoding-type", it.value) }
                input.keyMarker?.let { add("key-marker", it) }
                input.maxUploads?.let { add("max-uploads", it.toString()) }
                input.prefix?.let { add("prefix", it) }
                input.uploadIdMarker?.let { add("upload-id-marker", it) }
            }
        }
        builder.headers {
            // An empty expected-owner string is dropped like null, while requestPayer is dropped
            // only when null.
            if (!input.expectedBucketOwner.isNullOrEmpty()) append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            input.requestPayer?.let { append("x-amz-request-payer", it.value) }
        }
        return builder
    }
}
