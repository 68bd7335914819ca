/*
 * Builds the outgoing HTTP request that reads a bucket's notification configuration. The request
 * is a GET whose URL path ends in a slash and carries a bare "notification" query key. It also
 * carries an expected-owner header when one is given. Only method, path flag, query and headers
 * are set here, and the request has no body.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketNotificationConfigurationRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketNotificationConfigurationOperationSerializer : HttpSerialize<GetBucketNotificationConfigurationRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetBucketNotificationConfigurationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // An empty value makes this a flag-style query key. Inside decodedParameters the
                // name is given unencoded.
                add("notification", "")
            }
        }
        builder.headers {
            // A null owner and an empty owner both skip the header, so a blank header is never
            // sent.
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }
        return builder
    }
}
