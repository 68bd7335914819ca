/*
 * Reads a NoncurrentVersionExpiration XML element into its model. Two integer field descriptors
 * are registered under the element's name and namespace. A loop then fills the builder from
 * whichever of NewerNoncurrentVersions and NoncurrentDays appear, in any order.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoncurrentVersionExpiration
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeNoncurrentVersionExpirationDocument(deserializer: Deserializer): NoncurrentVersionExpiration  {
    val builder = NoncurrentVersionExpiration.Builder()
    val newerNoncurrentVersionsDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("NewerNoncurrentVersions"))
    val noncurrentDaysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("NoncurrentDays"))
    val descriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("NoncurrentVersionExpiration"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(newerNoncurrentVersionsDescriptor)
        field(noncurrentDaysDescriptor)
    }
    deserializer.deserializeStruct(descriptor) {
        loop@while(true) {
            // A null index means the element has no more children and stops the loop; an index
            // that matches neither descriptor is skipped.
            when (findNextFieldIndex()) {
                // deserializeInt reads the child's text as an integer; a repeated child overwrites
                // the earlier value.
                newerNoncurrentVersionsDescriptor.index -> builder.newerNoncurrentVersions = deserializeInt()
                noncurrentDaysDescriptor.index -> builder.noncurrentDays = deserializeInt()
                null -> break@loop
                else -> skipValue()
            }
        }
        // Runs once after the loop and before build, whether or not either integer was present.
        builder.correctErrors()
    }
    return builder.build()
}
