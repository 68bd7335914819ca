/*
 * Reads one TopicConfiguration XML element, filling events, filter, id and topicArn on a builder.
 * Events come as a flattened list of Event elements, each mapped through the Event enum; Filter is
 * handed to the notification filter reader; Id and Topic are plain strings. Unknown children are
 * skipped, and the builder is corrected and built once the element ends.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.Event
import aws.sdk.kotlin.services.s3.model.TopicConfiguration
import aws.smithy.kotlin.runtime.serde.Deserializer
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

fun deserializeTopicConfigurationDocument(deserializer: Deserializer): TopicConfiguration {
    val builder = TopicConfiguration.Builder()
    // Flattened means the Event elements sit directly inside TopicConfiguration with no wrapper
    // element around the list.
    val eventsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Event" ), Flattened)
    val filterDescriptor = SdkFieldDescriptor(SerialKind.Struct, XmlSerialName("Filter" ))
    val idDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Id" ))
    val topicArnDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Topic" ))
    val topicConfigurationDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("TopicConfiguration"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(eventsDescriptor)
        field(filterDescriptor)
        field(idDescriptor)
        field(topicArnDescriptor)
    }

    deserializer.deserializeStruct(topicConfigurationDescriptor) {
        loop@while (true) {
            when (findNextFieldIndex()) {
                eventsDescriptor.index -> builder.events = buildList {
                    deserializer.deserializeList(eventsDescriptor) {
                        while (hasNextElement()) {
                            // An element with no value is consumed with deserializeNull and not
                            // added, so three Event elements where one is empty yield a list of
                            // two.
                            if (nextHasValue()) {
                                add(Event.fromValue(deserializeString()))
                            } else {
                                deserializeNull()
                            }
                        }
                    }
                }
                filterDescriptor.index -> builder.filter = deserializeNotificationConfigurationFilterDocument(deserializer)
                idDescriptor.index -> builder.id = deserializeString()
                // The topic ARN is stored from the element named Topic, not TopicArn.
                topicArnDescriptor.index -> builder.topicArn = deserializeString()

                null -> break@loop
                else -> skipValue()
            }
        }
    }
    builder.correctErrors()
    return builder.build()
}
