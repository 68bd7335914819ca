/*
 * Reads a NotificationConfigurationFilter XML element into its model. Its only recognized child is
 * S3Key; any other child is skipped, and the builder is corrected before it is built.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NotificationConfigurationFilter
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeNotificationConfigurationFilterDocument(deserializer: Deserializer): NotificationConfigurationFilter  {
    val builder = NotificationConfigurationFilter.Builder()
    // The XML name S3Key fills the builder's key property. The descriptor is a Struct because the
    // child is a nested element.
    val keyDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("S3Key"))
    val descriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("NotificationConfigurationFilter"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(keyDescriptor)
    }
    deserializer.deserializeStruct(descriptor) {
        loop@while(true) {
            when (findNextFieldIndex()) {
                // The nested element is decoded by deserializeS3KeyFilterDocument, which reads
                // from the same deserializer before the loop asks for the next field.
                keyDescriptor.index -> builder.key = deserializeS3KeyFilterDocument(deserializer)
                null -> break@loop
                else -> skipValue()
            }
        }
        builder.correctErrors()
    }
    return builder.build()
}
