package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.SelectObjectContentRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

class SelectObjectContentOperationSerializer : HttpSerialize<SelectObjectContentRequest> {
    override suspend fun serialize(context: ExecutionContext, input: SelectObjectContentRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.POST
        builder.url {
            // key shape bound to URI
            requireNotNull(input.key) { "key is bound to the URI and must not be null" }
            path.encodedSegments {
                "${input.key}".split("/").mapTo(this) { PercentEncoding.SmithyLabel.encode(it) }
            }
            parameters.decodedParameters {
                // An empty-valued "select" query flag, with "select-type" and "x-id", routes the
                // POST to this operation.
                add("select", "")
                add("select-type", "2")
                add("x-id", "SelectObjectContent")
            }
        }
        builder.headers {
            // Null and empty header values are both skipped, so an empty string never sends an
            // empty header.
            if (!input.expectedBucketOwner.isNullOrEmpty()) { append("x-amz-expected-bucket-owner", input.expectedBucketOwner) }
            if (!input.sseCustomerAlgorithm.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-algorithm", input.sseCustomerAlgorithm) }
            if (!input.sseCustomerKey.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-key", input.sseCustomerKey) }
            if (!input.sseCustomerKeyMd5.isNullOrEmpty()) { append("x-amz-server-side-encryption-customer-key-MD5", input.sseCustomerKeyMd5) }
        }
        val payload = serializeSelectObjectContentOperationBody(context, input)
        builder.body = HttpBody.fromBytes(payload)

        // Content-Type is added only for a non-empty body and never overrides one already set.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/xml")
        }

        return builder
    }
}
