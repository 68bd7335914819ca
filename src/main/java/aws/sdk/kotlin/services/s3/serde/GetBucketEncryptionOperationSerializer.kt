/*
 * Builds the HTTP request that reads a bucket's encryption settings: a GET whose query carries a
 * bare encryption key, with an expected-owner header added only when one is given.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketEncryptionRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketEncryptionOperationSerializer : HttpSerialize<GetBucketEncryptionRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetBucketEncryptionRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET

        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // The value is empty, so only the presence of the key matters.
                add("encryption", "")
            }
        }
        builder.headers {
            // A null or empty owner leaves the header off entirely.
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }
        return builder
    }
}
