/*
 * Builds the HTTP request for deleting a bucket's tag set. It is a DELETE with a trailing-slash
 * path and a "tagging" query key whose value is empty. The expected-bucket-owner header is added
 * only when the input has a non-empty owner.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.DeleteBucketTaggingRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteBucketTaggingOperationSerializer : HttpSerialize<DeleteBucketTaggingRequest> {
    override suspend fun serialize(context: ExecutionContext, input: DeleteBucketTaggingRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.DELETE

        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                add("tagging", "")
            }
        }

        builder.headers {
            // A null or empty expectedBucketOwner adds no header at all.
            if (input.expectedBucketOwner != null && input.expectedBucketOwner.length > 0) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }

        return builder
    }
}
