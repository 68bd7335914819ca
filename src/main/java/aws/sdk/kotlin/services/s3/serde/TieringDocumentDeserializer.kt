/*
 * Reads one Tiering XML element into its model, taking the AccessTier text through the
 * IntelligentTieringAccessTier enum and Days as an integer, and skipping any other child.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.IntelligentTieringAccessTier
import aws.sdk.kotlin.services.s3.model.Tiering
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeTieringDocument(deserializer: Deserializer): Tiering {
    val builder = Tiering.Builder()
    val accessTierDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("AccessTier" ))
    val daysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("Days" ))
    val tieringDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("Tiering"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(accessTierDescriptor)
        field(daysDescriptor)
    }

    deserializer.deserializeStruct(tieringDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // The text is read as a string and mapped to the enum by fromValue, even though
                // the descriptor is marked Enum.
                accessTierDescriptor.index -> builder.accessTier = IntelligentTieringAccessTier.fromValue(deserializeString())
                // Days is parsed from the element text as an Int; for example, <Days>30</Days>
                // sets days to 30.
                daysDescriptor.index -> builder.days = deserializeInt()

                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
