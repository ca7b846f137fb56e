/*
 * Protocol buffers message type MRInfoBean with one repeated bytes field numbered 1, together with
 * its builder, parser and descriptor wiring. The static initializer builds the file descriptor
 * from serialized descriptor data, and an assigner callback stores the descriptor and field
 * accessor table that the reflective methods of both message and builder read. Messages come from
 * a Builder (add or set values, then build) or from PARSER through the parseFrom methods; once
 * constructed they do not change, which lets them cache their serialized size. The builder keeps a
 * copy-on-write list, with bit 0 of bitField0_ marking when it owns a private mutable copy.
 * Serialization writes each value as a length-delimited entry under field 1, followed by any
 * unknown fields.
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

public final class ColumnValues {
    private ColumnValues() {}
    /**
     * Adds nothing to the registry.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
    }
    /**
     * Message holding an ordered list of byte strings; its state is fixed once a constructor or
     * buildPartial has finished.
     */
    public static final class MRInfoBean extends
            com.google.protobuf.GeneratedMessage
            implements MRInfoBeanOrBuilder {
        // Use MRInfoBean.newBuilder() to construct.
        private MRInfoBean(Builder builder) {
            // Takes the builder's unknown fields; buildPartial assigns the value list right after
            // this constructor returns.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Used only for DEFAULT_INSTANCE; the static block then sets its list through initFields.
         */
        private MRInfoBean(boolean noInit) {
            this.unknownFields = com.google.protobuf.UnknownFieldSet.getDefaultInstance();
        }
        
        /**
         * Shared empty message; Builder.mergeFrom returns immediately when handed this exact
         * instance.
         */
        private static final MRInfoBean DEFAULT_INSTANCE;
        public static MRInfoBean getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
        
        public MRInfoBean getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
        
        private final com.google.protobuf.UnknownFieldSet unknownFields;
        @Override
        public final com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Parsing constructor: reads tags until tag 0 marks end of input. Tag 10 is field 1 (10 >>
         * 3) with wire type 2 (10 & 7), a length-delimited value; any other tag is kept in
         * unknownFields, and parseUnknownField returning false also ends the loop.
         */
        private MRInfoBean(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            initFields();
            // Bit 0 records that a mutable list was allocated, so the first field-1 value replaces
            // the empty list from initFields and later values append to it.
            int mutable_bitField0_ = 0;
            com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                    com.google.protobuf.UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                columnValue_ = new java.util.ArrayList<com.google.protobuf.ByteString>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            columnValue_.add(input.readBytes());
                            break;
                        }
                    }
                }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // The exception carries this partly read message, so callers can recover the
                // values read before the error; plain IOExceptions are wrapped the same way.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs even when parsing fails: the list is frozen as unmodifiable and the unknown
                // fields are built, so a partial message cannot be altered either.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    columnValue_ = java.util.Collections.unmodifiableList(columnValue_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Static field filled by the assigner in the outer class's static initializer.
            return ColumnValues.internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor;
        }
        
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ColumnValues.internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanFieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MRInfoBean.class, Builder.class);
        }
        
        /**
         * Each parse runs the parsing constructor on a new message.
         */
        public static final com.google.protobuf.Parser<MRInfoBean> PARSER =
                new com.google.protobuf.AbstractParser<MRInfoBean>() {
                    public MRInfoBean parsePartialFrom(
                            com.google.protobuf.CodedInputStream input,
                            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                            throws com.google.protobuf.InvalidProtocolBufferException {
                        return new MRInfoBean(input, extensionRegistry);
                    }
                };
        
        @Override
        public com.google.protobuf.Parser<MRInfoBean> getParserForType() {
            return PARSER;
        }
        
        /**
         * Field number 1, the same field that tag 10 carries on the wire.
         */
        public static final int COLUMNVALUE__FIELD_NUMBER = 1;
        private java.util.List<com.google.protobuf.ByteString> columnValue_;
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        @Override
        public java.util.List<com.google.protobuf.ByteString>
        getColumnValueList() {
            // Returns the stored list without copying; the parsing constructor and buildPartial
            // store only unmodifiable or empty lists here.
            return columnValue_;
        }
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        @Override
        public int getColumnValueCount() {
            return columnValue_.size();
        }
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        @Override
        public com.google.protobuf.ByteString getColumnValue(int index) {
            return columnValue_.get(index);
        }
        
        private void initFields() {
            columnValue_ = java.util.Collections.emptyList();
        }
        /**
         * -1 means not yet computed and 1 means initialized; with no required fields the answer is
         * always true.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized==1;
            }
            
            memoizedIsInitialized = 1;
            return true;
        }
        
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size before writing; values are then written in list order
            // under field 1, followed by unknown fields.
            getSerializedSize();
            for (int i = 0; i < columnValue_.size(); i++) {
                output.writeBytes(1, columnValue_.get(i));
            }
            getUnknownFields().writeTo(output);
        }
        
        /**
         * Cache of the serialized size, -1 until computed; caching holds because the message does
         * not change after construction.
         */
        private int memoizedSerializedSize = -1;

        static {
            // Built with the no-init constructor, then given the empty list by initFields.
            DEFAULT_INSTANCE = new MRInfoBean(true);
            DEFAULT_INSTANCE.initFields();
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            
            // Each value costs its length varint plus its bytes, plus one tag byte since tag 10
            // fits in a single byte. Values of 3 and 200 bytes give (1 + 3) + (2 + 200) = 206,
            // plus 2 tag bytes = 208, before unknown fields.
            size = 0;
            {
                int dataSize = 0;
                for (int i = 0; i < columnValue_.size(); i++) {
                    dataSize += com.google.protobuf.CodedOutputStream
                            .computeBytesSizeNoTag(columnValue_.get(i));
                }
                size += dataSize;
                size += 1 * getColumnValueList().size();
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }
        
        private static final long serialVersionUID = 0L;
        @Override
        protected java.lang.Object writeReplace()
                throws java.io.ObjectStreamException {
            // Delegates to GeneratedMessage's replacement object for Java serialization.
            return super.writeReplace();
        }
        
        /**
         * All parseFrom overloads delegate to PARSER; the parseDelimitedFrom forms first read a
         * varint length prefix from the stream.
         */
        public static MRInfoBean parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MRInfoBean parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MRInfoBean parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MRInfoBean parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MRInfoBean parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static MRInfoBean parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        public static MRInfoBean parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static MRInfoBean parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static MRInfoBean parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static MRInfoBean parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        
        /**
         * Starts an empty builder; the prototype overload then merges in the prototype's values.
         */
        public static Builder newBuilder() { return Builder.create(); }
        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder(MRInfoBean prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() { return newBuilder(this); }
        
        /**
         * Creates a builder attached to a parent so that changes notify the enclosing builder
         * through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        
        /**
         * Mutable counterpart of MRInfoBean; several messages or builders can share one list until
         * a write calls ensureColumnValueIsMutable.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements MRInfoBeanOrBuilder, Cloneable {
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return ColumnValues.internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor;
            }
            
            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return ColumnValues.internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanFieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MRInfoBean.class, Builder.class);
            }
            private Builder() {
            }
            private Builder(
                    BuilderParent parent) {
                super(parent);
            }
            private static Builder create() {
                return new Builder();
            }
            
            @Override
            public Builder clear() {
                super.clear();
                // Back to the shared empty list with bit 0 cleared, so the next write allocates a
                // fresh list.
                columnValue_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }
            
            @Override
            public Builder clone() {
                // Snapshots through buildPartial, which freezes the list and clears bit 0, so both
                // builders copy before their next write.
                return create().mergeFrom(buildPartial());
            }
            
            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return ColumnValues.internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor;
            }
            
            @Override
            public MRInfoBean getDefaultInstanceForType() {
                return MRInfoBean.getDefaultInstance();
            }
            
            @Override
            public MRInfoBean build() {
                // isInitialized is always true for this type, so this never throws and matches
                // buildPartial.
                MRInfoBean result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            
            @Override
            public MRInfoBean buildPartial() {
                MRInfoBean result = new MRInfoBean(this);
                // When the builder owns a mutable list, the message gets an unmodifiable wrapper
                // and bit 0 is cleared, so later builder writes copy the list instead of changing
                // the built message.
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    columnValue_ = java.util.Collections.unmodifiableList(columnValue_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.columnValue_ = columnValue_;
                // Library hook that marks the builder as built for its parent.
                onBuilt();
                return result;
            }
            
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                // A message of the same type takes the typed merge; any other type is merged field
                // by field through the base class.
                if (other instanceof MRInfoBean) {
                    return mergeFrom((MRInfoBean)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }
            
            public Builder mergeFrom(MRInfoBean other) {
                // Merging the default instance changes nothing. An empty builder list simply
                // shares the other message's list without copying; otherwise values are appended,
                // so builder [a] merged with [b, c] gives [a, b, c].
                if (other == MRInfoBean.getDefaultInstance()) return this;
                if (!other.columnValue_.isEmpty()) {
                    if (columnValue_.isEmpty()) {
                        columnValue_ = other.columnValue_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureColumnValueIsMutable();
                        columnValue_.addAll(other.columnValue_);
                    }
                    // Notifies any parent builder that this builder changed.
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }
            
            @Override
            public final boolean isInitialized() {
                return true;
            }
            
            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // On a parse error the partly read message is still merged in finally before the
                // exception propagates, so the builder keeps the values read so far.
                MRInfoBean parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    parsedMessage = (MRInfoBean) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Bit 0 is set only while columnValue_ is an ArrayList owned by this builder alone.
             */
            private int bitField0_;
            
            private java.util.List<com.google.protobuf.ByteString> columnValue_ = java.util.Collections.emptyList();
            /**
             * Copies the current list into a new ArrayList once; later writes go to that copy
             * until buildPartial or a clear resets the bit.
             */
            private void ensureColumnValueIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    columnValue_ = new java.util.ArrayList<com.google.protobuf.ByteString>(columnValue_);
                    bitField0_ |= 0x00000001;
                }
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public java.util.List<com.google.protobuf.ByteString>
            getColumnValueList() {
                // Read-only view of the current list; it still reflects later writes that change
                // this same list in place.
                return java.util.Collections.unmodifiableList(columnValue_);
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public int getColumnValueCount() {
                return columnValue_.size();
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public com.google.protobuf.ByteString getColumnValue(int index) {
                return columnValue_.get(index);
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public Builder setColumnValue(
                    int index, com.google.protobuf.ByteString value) {
                // Null is rejected before the list is copied or changed; an index outside the list
                // makes ArrayList.set throw IndexOutOfBoundsException.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureColumnValueIsMutable();
                columnValue_.set(index, value);
                onChanged();
                return this;
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public Builder addColumnValue(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureColumnValueIsMutable();
                columnValue_.add(value);
                onChanged();
                return this;
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public Builder addAllColumnValue(
                    Iterable<? extends com.google.protobuf.ByteString> values) {
                ensureColumnValueIsMutable();
                // The base-class helper appends each value to the now-private list.
                super.addAll(values, columnValue_);
                onChanged();
                return this;
            }
            /**
             * <code>repeated bytes columnValue_ = 1;</code>
             */
            public Builder clearColumnValue() {
                // Drops this builder's values without touching lists shared with built messages.
                columnValue_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
        }
    }
    
    /**
     * Read access to the value list, shared by the message and the builder.
     */
    public interface MRInfoBeanOrBuilder extends
            com.google.protobuf.MessageOrBuilder {
        // repeated bytes columnValue_ = 1;
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        java.util.List<com.google.protobuf.ByteString> getColumnValueList();
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        int getColumnValueCount();
        /**
         * <code>repeated bytes columnValue_ = 1;</code>
         */
        com.google.protobuf.ByteString getColumnValue(int index);
    }
    
    /**
     * Set by the assigner during static initialization; getDescriptor and the field accessor
     * methods read it.
     */
    private static com.google.protobuf.Descriptors.Descriptor
            internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor;
    private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanFieldAccessorTable;
    
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized descriptor data for the message type, handed to the library below.
        String[] descriptorData = {
                "\n\022ColumnValues.proto\022/ocom.huawei.hadoop" +
                ".hbase.tools.common.protobuf\"\"\n\nMRInfoBe" +
                "an\022\024\n\014columnValue_\030\001 \003(\f"
        };
        // Stores the root descriptor, takes its first message type as MRInfoBean's descriptor and
        // builds the accessor table, where the name "ColumnValue" makes the library look up
        // getColumnValueList and related methods. Returning null means no extension registry is
        // needed.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new com.google.protobuf.Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
                    @Override
                    public com.google.protobuf.ExtensionRegistry assignDescriptors(
                            com.google.protobuf.Descriptors.FileDescriptor root) {
                        descriptor = root;
                        internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor =
                                getDescriptor().getMessageTypes().get(0);
                        internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanFieldAccessorTable = new
                                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                                        internalStaticOrgApacheHadoopHbaseEnhanceCommonProtobufMRInfoBeanDescriptor,
                                        new String[] { "ColumnValue", });
                        return null;
                    }
                };
        // Parses the descriptor data with no dependencies and calls the assigner; this must finish
        // before any descriptor or reflective access, which holds because it runs in the class's
        // static initializer.
        com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[] {
                        }, assigner);
    }
}
