/*
 * Reads an S3KeyFilter XML element whose only recognized content is a list of FilterRule entries.
 * The list descriptor is Flattened, so FilterRule elements sit directly inside S3KeyFilter with no
 * wrapping element. Each entry is passed to deserializeFilterRuleDocument.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.FilterRule
import aws.sdk.kotlin.services.s3.model.S3KeyFilter
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

internal fun deserializeS3KeyFilterDocument(deserializer: Deserializer): S3KeyFilter {
    val builder = S3KeyFilter.Builder()
    val filterRulesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("FilterRule"), Flattened)
    val objectDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("S3KeyFilter"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(filterRulesDescriptor)
    }

    deserializer.deserializeStruct(objectDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                // Each match builds a fresh MutableList and assigns it to filterRules as a whole.
                filterRulesDescriptor.index -> builder.filterRules = deserializer.deserializeList(filterRulesDescriptor) {
                    val list = mutableListOf<FilterRule>()
                    while (hasNextElement()) {
                        // Entries with no value are consumed with deserializeNull and left out, so
                        // two rules plus one empty entry give a list of two.
                        if (nextHasValue()) {
                            list.add(deserializeFilterRuleDocument(deserializer))
                        } else {
                            deserializeNull()
                        }
                    }
                    list
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }

    builder.correctErrors()
    return builder.build()
}
