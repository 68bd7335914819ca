/*
 * Builds the HTTP PUT request that stores a bucket analytics configuration from a
 * PutBucketAnalyticsConfigurationRequest. serialize fills the URL query, an optional owner header
 * and an optional XML body on one HttpRequestBuilder. It sets the content type last because that
 * step depends on whether a body was attached.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketAnalyticsConfigurationRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

class PutBucketAnalyticsConfigurationOperationSerializer : HttpSerialize<PutBucketAnalyticsConfigurationRequest> {

    override suspend fun serialize(context: ExecutionContext, input: PutBucketAnalyticsConfigurationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.PUT
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // analytics is sent as a query key with an empty value.
                add("analytics", "")
            }

            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                // id is added with label percent-encoding and only when set; a null id leaves it
                // out of the query entirely.
                if (input.id != null) {
                    input.id.let { value -> add("id", value) }
                }
            }
        }
        builder.headers {
            // Both null and empty strings skip the header, so an empty owner value is never sent.
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }
        if (input.analyticsConfiguration != null) {
            val payloadBytes = serializeAnalyticsConfigurationPayloadWithXmlNameAnalyticsConfiguration(input.analyticsConfiguration)
            builder.body = HttpBody.fromBytes(payloadBytes)
        }

        // setMissing keeps any Content-Type already present; when there is no configuration this
        // code attaches no body, and an empty body gets no Content-Type.
        if (builder.body !is HttpBody.Empty) {
            builder.headers.setMissing("Content-Type", "application/xml")
        }

        return builder
    }
}
