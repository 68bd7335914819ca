/*
 * Builds the PUT request that sets a bucket's notification configuration. The URL gets a trailing
 * slash and a notification query parameter with an empty value. Optional headers come from the
 * request's fields, and the configuration, when present, is written as the XML body.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketNotificationConfigurationRequest
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class PutBucketNotificationConfigurationOperationSerializer : HttpSerialize<PutBucketNotificationConfigurationRequest> {
    override suspend fun serialize(context: ExecutionContext, input: PutBucketNotificationConfigurationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.PUT
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                add("notification", "")
            }
        }
        builder.headers {
            // The owner header is skipped for both null and empty strings.
            // skipDestinationValidation is sent as its Boolean text, true or false, whenever it is
            // not null.
            if (!input.expectedBucketOwner.isNullOrEmpty()) append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            if (input.skipDestinationValidation != null) {
                append("x-amz-skip-destination-validation", input.skipDestinationValidation.toString())
            }
        }
        
        input.notificationConfiguration?.let {
            builder.body = HttpBody.fromBytes(serializeNotificationConfigurationPayloadWithXmlNameNotificationConfiguration(it))
        }
        // setMissing keeps any Content-Type that is already set, and none is added when the body
        // is Empty.
        if (builder.body !is HttpBody.Empty) builder.headers.setMissing("Content-Type", "application/xml")
        return builder
    }
}
