/*
 * Builds the HTTP PUT request that stores one intelligent-tiering configuration on an S3 bucket.
 * It marks the subresource and the optional id in the query string, and writes the configuration
 * as an XML body when it is present.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketIntelligentTieringConfigurationRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class PutBucketIntelligentTieringConfigurationOperationSerializer : HttpSerialize<PutBucketIntelligentTieringConfigurationRequest> {
    override suspend fun serialize(context: ExecutionContext, input: PutBucketIntelligentTieringConfigurationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.PUT

        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // The subresource flag is added with no value, so only the key itself selects the
                // operation.
                add("intelligent-tiering", "")
            }
            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                // The id is added only when it is non-null, and it is encoded with label rules
                // rather than the default query encoding.
                input.id?.let { add("id", it) }
            }
        }

        // When the configuration is null, no body is assigned, so the Content-Type step below adds
        // nothing.
        input.intelligentTieringConfiguration?.let {
            builder.body = HttpBody.fromBytes(serializeIntelligentTieringConfigurationPayloadWithXmlNameIntelligentTieringConfiguration(it))
        }

        if (builder.body !is HttpBody.Empty) {
            // setMissing keeps any Content-Type that is already present, so only a request without
            // one gets the XML type.
            builder.headers.setMissing("Content-Type", "application/xml")
        }
        return builder
    }
}
