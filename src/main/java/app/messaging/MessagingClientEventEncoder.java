/*
 * Encodes a client event wrapper by writing only its inner event, as a single field named
 * messagingClientEvent. The static initializer builds that field's descriptor once, with a field
 * tag of 1, and every encode call reuses it.
 */
package app.messaging;

import java.io.IOException;
import java.util.HashMap;

import annotations.FieldTag;
import annotations.FieldTagValue;
import collections.ImmutableMaps;
import common.TopicNames;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;
import events.ClientEvent;
import events.ClientEventWrapper;

public final class MessagingClientEventEncoder implements ValueEncoder {
   public static final FieldSpec MESSAGING_CLIENT_EVENT_DESCRIPTOR;
   public static final MessagingClientEventEncoder INSTANCE = new MessagingClientEventEncoder();

   @Override
   public final void encode(Object value, Object target) throws IOException {
      ClientEventWrapper wrapper = (ClientEventWrapper) value;
      EncoderContext context = (EncoderContext) target;
      ClientEvent event = wrapper.event;
      // The wrapper adds no fields of its own. A value or target of any other type fails at the
      // casts above with ClassCastException.
      context.add(MESSAGING_CLIENT_EVENT_DESCRIPTOR, event);
   }

   static {
      // The tag value 1 goes into the property map, which is then copied into an immutable map for
      // the descriptor.
      HashMap properties = TopicNames.mapOf(FieldTag.class, new FieldTagValue(1));
      FieldSpec descriptor = new FieldSpec("messagingClientEvent", ImmutableMaps.copyOf(properties));
      MESSAGING_CLIENT_EVENT_DESCRIPTOR = descriptor;
   }
}
