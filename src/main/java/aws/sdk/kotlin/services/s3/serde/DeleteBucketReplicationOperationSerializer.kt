/*
 * Builds the HTTP request for deleting a bucket's replication configuration. It is a DELETE whose
 * URL path ends in a slash and carries a "replication" query key. It also sends an expected-owner
 * header when the input provides one.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.DeleteBucketReplicationRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteBucketReplicationOperationSerializer : HttpSerialize<DeleteBucketReplicationRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DeleteBucketReplicationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.DELETE

        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // Only the key names the target here, so its value is left as an empty string.
                add("replication", "")
            }
        }

        builder.headers {
            // A null owner and an empty owner both send no header. For example, "" is skipped,
            // while "123" is sent unchanged.
            if (input.expectedBucketOwner != null && input.expectedBucketOwner.length > 0) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }

        return builder
    }
}
