/*
 * Decodes a Cardboard viewer's parameter record from protocol-buffer bytes: parseFrom hands a new
 * DeviceParams to MessageNano.mergeFrom, which runs the tag loop below, and the getters and two
 * public arrays then give out what was read. Fields absent from the bytes keep their defaults.
 */
package com.brilenor.libcardboarddeviceinfo;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class CardboardDevice {

	/** A Cardboard viewer's parameters, read from the Cardboard device-parameters format. */
	public static final class DeviceParams extends MessageNano {
		private String vendor = "";
		private String model = "";
		private float screenToLensDistance;
		private float interLensDistance;
		private float trayBottomToLensHeight;
		private boolean hasMagnet;
		public float[] leftEyeFieldOfViewAngles = WireFormatNano.EMPTY_FLOAT_ARRAY;
		public float[] distortionCoefficients = WireFormatNano.EMPTY_FLOAT_ARRAY;

		public static DeviceParams parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
			return MessageNano.mergeFrom(new DeviceParams(), data);
		}

		/**
		 * A tag is the field number times eight plus the wire type: 10 is field 1
		 * length-delimited, 29 is field 3 as a 32-bit float, 42 is packed field 5 and 80 is field
		 * 10 as a varint; tag 0 marks the end of input.
		 */
		@Override
		public DeviceParams mergeFrom(CodedInputByteBufferNano input) throws IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
					case 0:
						return this;
					case 10:
						vendor = input.readString();
						break;
					case 18:
						model = input.readString();
						break;
					case 29:
						screenToLensDistance = input.readFloat();
						break;
					case 37:
						interLensDistance = input.readFloat();
						break;
					case 42:
						// Assigns rather than appends, so a second field-5 record replaces the
						// first; angles sent one per tag (tag 45) fall to default and are skipped.
						leftEyeFieldOfViewAngles = readPackedFloats(input);
						break;
					case 53:
						trayBottomToLensHeight = input.readFloat();
						break;
					case 58:
						distortionCoefficients = readPackedFloats(input);
						break;
					case 80:
						hasMagnet = input.readBool();
						break;
					// Fields not read above are skipped; false means an end-group tag, which also
					// ends this message.
					default:
						if (!WireFormatNano.parseUnknownField(input, tag)) {
							return this;
						}
				}
			}
		}

		/**
		 * Reads the byte length, limits the input to it and takes one float per four bytes: a
		 * 16-byte block gives four floats.
		 */
		private static float[] readPackedFloats(CodedInputByteBufferNano input) throws IOException {
			int length = input.readRawVarint32();
			int limit = input.pushLimit(length);
			float[] values = new float[length / 4];
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readFloat();
			}
			input.popLimit(limit);
			return values;
		}

		public String getVendor() {
			return vendor;
		}

		public String getModel() {
			return model;
		}

		public float getScreenToLensDistance() {
			return screenToLensDistance;
		}

		public float getInterLensDistance() {
			return interLensDistance;
		}

		public float getTrayBottomToLensHeight() {
			return trayBottomToLensHeight;
		}

		public boolean getHasMagnet() {
			return hasMagnet;
		}
	}
}
