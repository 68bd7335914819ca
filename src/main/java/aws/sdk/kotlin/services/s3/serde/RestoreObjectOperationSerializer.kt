/*
 * Builds the POST request for restoring an S3 object from a RestoreObjectRequest. The key becomes
 * the URL path, fixed and optional query parameters and optional headers are added, and
 * restoreRequest, when present, is serialized into an XML body. Content-Type is set last because
 * it depends on whether a body was attached.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.RestoreObjectRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class RestoreObjectOperationSerializer : HttpSerialize<RestoreObjectRequest> {
    override suspend fun serialize(context: ExecutionContext, input: RestoreObjectRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // Fails with IllegalArgumentException before any path segment is written, since the
            // key forms the whole path.
            requireNotNull(input.key) { "key is bound to the URI and must not be null" }
            path.encodedSegments {
                // Splitting on slashes before encoding keeps them as path separators: key
                // "photos/a b" yields the segments "photos" and the encoded "a b", and a leading
                // or doubled slash yields an empty segment.
                input.key.toString().split("/").forEach { piece ->
                    add(PercentEncoding.SmithyLabel.encode(piece))
                }
            }
            parameters.decodedParameters {
                add("restore", "")
                add("x-id", "RestoreObject")
            }
            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                input.versionId?.let {
                    add("versionId", it.toString())
                }
            }
        }
        builder.headers {
            input.checksumAlgorithm?.let {
                append("x-amz-sdk-checksum-algorithm", it.value)
            }
            // The header is sent only for a non-empty owner: null becomes true through the elvis
            // and is negated to false, and an empty string also gives false.
            if (!(input.expectedBucketOwner?.isEmpty() ?: true)) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner.toString())
            }
            input.requestPayer?.let {
                append("x-amz-request-payer", it.value)
            }
        }

        if (input.restoreRequest != null) {
            builder.body = HttpBody.fromBytes(serializeRestoreRequestPayloadWithXmlNameRestoreRequest(input.restoreRequest))
        }
        // setMissing leaves any Content-Type that is already present in place.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/xml")
        }
        return builder
    }
}
