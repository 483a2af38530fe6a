/*
 * Singleton value encoder for the messagingClientEventExtension field. It passes the value to
 * TopicNames.checkValue and casts the target to an encoder context before it reaches its throw.
 */
package app.messaging;

import common.TopicNames;
import encoding.EncoderContext;
import encoding.FieldSpec;
import encoding.ValueEncoder;

public final class MessagingClientEventExtensionEncoder implements ValueEncoder {
   public static final MessagingClientEventExtensionEncoder INSTANCE = new MessagingClientEventExtensionEncoder();

   @Override
   public final void encode(Object value, Object target) {
      TopicNames.checkValue(value);
      EncoderContext context = (EncoderContext) target;
      // Always throws a NullPointerException
      throw null;
   }

   static {
      FieldSpec.of("messagingClientEventExtension");
   }
}
