/*
 * Provides a hand-written kotlinx KSerializer for a recursive settings-tree node. NodeSerializer
 * describes the node as a class with three optional elements. It writes them in index order and
 * reads them back in whatever order the input gives, so any element that is missing keeps its
 * default. The list element's descriptor is ChildDescriptor, which forwards every query to
 * NodeSerializer's own descriptor, so the descriptor can refer to itself without being read before
 * it is built. The companion's serializer() is what callers hand to a format's decoder.
 */
package com.galteren.app.obj

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * A node of the settings tree in assets/preference.yaml: id, title and its child preferences.
 * The serializer is written by hand because the build runs no serialization compiler plugin.
 */
data class YamlPreferenceNode(
    val id: Int = 0,
    val title: String = "",
    val preference: List<YamlPreferenceNode>? = null
) {
    companion object {
        /**
         * Returns the single object instance, so every call yields the same serializer.
         */
        fun serializer(): KSerializer<YamlPreferenceNode> = NodeSerializer
    }

    private object NodeSerializer : KSerializer<YamlPreferenceNode> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("YamlPreferenceNode") {
            // Marked optional so the input may leave the field out; deserialize then keeps id at
            // 0.
            element("id", Int.serializer().descriptor, isOptional = true)
            // Optional too; when it is absent, title stays an empty string.
            element("title", String.serializer().descriptor, isOptional = true)
            // The tree is recursive: the children's element descriptor is looked up only when used.
            element("preference", listSerialDescriptor(ChildDescriptor).nullable, isOptional = true)
        }

        override fun serialize(encoder: Encoder, value: YamlPreferenceNode) {
            encoder.encodeStructure(descriptor) {
                // The indices 0, 1 and 2 must match the order in which the elements were added to
                // descriptor, or fields are written under the wrong names.
                encodeIntElement(descriptor, 0, value.id)
                encodeStringElement(descriptor, 1, value.title)
                // ListSerializer(NodeSerializer) recurses, so each child node is written by this
                // same serializer, and a null list is written as null.
                encodeNullableSerializableElement(descriptor, 2, ListSerializer(NodeSerializer), value.preference)
            }
        }

        override fun deserialize(decoder: Decoder): YamlPreferenceNode = decoder.decodeStructure(descriptor) {
            var id = 0
            var title = ""
            var preference: List<YamlPreferenceNode>? = null
            // decodeElementIndex reports only the fields present in the input, in input order,
            // until DECODE_DONE; for example, input holding only a title yields
            // YamlPreferenceNode(0, title, null).
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> id = decodeIntElement(descriptor, 0)
                    1 -> title = decodeStringElement(descriptor, 1)
                    2 -> preference = decodeNullableSerializableElement(descriptor, 2, ListSerializer(NodeSerializer))
                    CompositeDecoder.DECODE_DONE -> break
                    else -> error("Unexpected index $index")
                }
            }
            YamlPreferenceNode(id, title, preference)
        }
    }

    /**
     * Every member is a getter that reads NodeSerializer.descriptor on each call, so that
     * descriptor is only consulted when a child list is actually described.
     */
    private object ChildDescriptor : SerialDescriptor {
        private val node get() = NodeSerializer.descriptor
        override val serialName get() = node.serialName
        override val kind get() = node.kind
        override val elementsCount get() = node.elementsCount
        override fun getElementName(index: Int) = node.getElementName(index)
        override fun getElementIndex(name: String) = node.getElementIndex(name)
        override fun getElementAnnotations(index: Int) = node.getElementAnnotations(index)
        override fun getElementDescriptor(index: Int) = node.getElementDescriptor(index)
        override fun isElementOptional(index: Int) = node.isElementOptional(index)
    }
}
