/*
 * Wraps a raw XML payload in an XmlDeserializer and passes it to the document reader, which
 * returns the configuration model.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.IntelligentTieringConfiguration
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer

internal fun deserializeIntelligentTieringConfigurationPayload(payload: ByteArray): IntelligentTieringConfiguration = deserializeIntelligentTieringConfigurationDocument(XmlDeserializer(payload))
