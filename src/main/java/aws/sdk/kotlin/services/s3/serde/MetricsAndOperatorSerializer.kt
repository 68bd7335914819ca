/*
 * Wraps serializeMetricsAndOperatorDocument as a (Serializer, MetricsAndOperator) -> Unit function
 * object, so it can be passed as a value; both arguments are forwarded unchanged.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.MetricsAndOperator
import aws.smithy.kotlin.runtime.serde.Serializer

internal object MetricsAndOperatorSerializer : (Serializer, MetricsAndOperator) -> Unit {
    override fun invoke(serializer: Serializer, metricsAndOperator: MetricsAndOperator) {
        serializeMetricsAndOperatorDocument(serializer, metricsAndOperator)
    }
}
