package com.solmero.consia.ml_new.tree.builder;

import com.google.common.collect.Maps;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore.AttributeNameSerialiser;
import com.solmero.consia.ml_new.classifiers.Classifier;
import com.solmero.consia.ml_new.tree.SplitInfo;
import com.solmero.consia.ml_new.tree.Tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * serialiser for a tree. we just write out the nodes into the output
 * stream as we encounter them.
 *
 */
public class TreeSerialiser {

	/**
	 * @param nameSerialiser			- serialiser for attribute names
	 * @param data						- the data we need to serialise
	 * @param stream					- the stream to which we want to write the tree
	 */
	public static void serialise(final AttributeNameSerialiser nameSerialiser, final Tree data, final DataOutput stream) throws IOException {
		// write out the class-counts here
		serialiseClassCounts(data, stream);

		// here we decide if we really need to write-out a leaf or an internal splitting node
		if(data.isLeaf()) {
			// Marker after the class counts: 1 for a leaf, 0 for a branch. The reader treats any
			// non-zero value as a leaf.
			stream.writeInt(1);
		}else {
			stream.writeInt(0);
			serialiseBranch(nameSerialiser, data, stream);
		}
	}

	/**
	 * writes out the class-counts of the node; -1 if there are none
	 */
	private static void serialiseClassCounts(final Tree data,
			final DataOutput stream) throws IOException {
		if(data.getClassCounts() != null) {
			// Each record is laid out as: size, then for every class a key length, the key bytes
			// and an int count.
			stream.writeInt(data.getClassCounts().size());
			for (Map.Entry<String, Short> classCountEntry : data.getClassCounts().entrySet()) {
				final String key = classCountEntry.getKey();
				// The Short is widened to int, so every count takes 4 bytes.
				final int value = classCountEntry.getValue();
				// getBytes and the reader's new String both use the platform default charset.
				// Writer and reader must share that charset for non-ASCII names to round-trip.
				final byte[] keyBytes = key.getBytes();
				stream.writeInt(keyBytes.length);
				stream.write(keyBytes);
				stream.writeInt(value);
			}
		}else {
			// -1 stands for null counts. The reader maps any size below 1 to an empty map.
			stream.writeInt(-1);
		}
	}

	/**
	 * writes out the split information of a branch followed by
	 * each named child
	 */
	private static void serialiseBranch(final AttributeNameSerialiser nameSerialiser,
			final Tree data, final DataOutput stream) throws IOException {
		// Split info must come before the children, because deserialise reads them in that order.
		SplitInfo.serialise(nameSerialiser, data, stream);
		final Map<String, Tree> children = data.getChildren();
		if(children != null) {
			// The tree is written pre-order: the child count, then for each child its key followed
			// by its entire subtree.
			stream.writeInt(children.size());
			for(Map.Entry<String, Tree> entry : children.entrySet()) {
				final Tree subTree = entry.getValue();
				final String key = entry.getKey();
				final byte[] keyBytes = key.getBytes();
				stream.writeInt(keyBytes.length);
				stream.write(keyBytes);
				serialise(nameSerialiser, subTree, stream);
			}
		}else {
			stream.writeInt(-1);
		}
	}

	/**
	 * read it all out from here
	 * @param nameSerialiser	- serialiser for attribute names
	 * @param stream			- the stream from which we need to deserialise the tree
	 */
	public static Tree deserialise(final AttributeNameSerialiser nameSerialiser, final DataInput stream) throws IOException {
		final Tree tree;
		// read out the class-counts information first
		final Map<String, Short> classCounts = readClassCounts(stream);
		// Must be read after the class counts, mirroring the order serialise writes them in.
		final boolean isLeaf = stream.readInt() != 0;
		// a 0 marker means a branch follows, anything else a leaf
		if(!isLeaf) {
			final SplitInfo splitInfo = SplitInfo.deserialise(nameSerialiser, stream);
			final Map<String, Tree> children = readChildren(nameSerialiser, stream);
			// Continuous branches come back with empty counts, which Branch accepts.
			tree = Branch.of(children, splitInfo, classCounts);
		}else {
			// A leaf written with a size of 0 or -1 comes back with an empty map, and Leaf rejects
			// that.
			tree = NodeBuilder.buildLeaf(classCounts);
		}
		return tree;
	}

	/**
	 * read in the children of the node one by one deserialising each of them along
	 * the way.
	 * 
	 * @param stream					- stream-handle from which we need to read
	 * @return							- list of children as a map of name-tree values
	 * @throws IOException
	 */
	private static Map<String, Tree> readChildren(
			final AttributeNameSerialiser nameSerialiser, final DataInput stream) throws IOException {
		final int numChildren = stream.readInt();
		final Map<String, Tree> children = Maps.newHashMap();
		for(int i=0; i < numChildren; i++) {
			final byte[] nameBytes = Classifier.allocateByteArray(stream.readInt());
			stream.readFully(nameBytes);
			// Interning makes repeated branch names across nodes share one String instance.
			children.put(new String(nameBytes).intern(), deserialise(nameSerialiser, stream));
		}
		return children;
	}

	private static Map<String, Short> readClassCounts(DataInput stream)
			throws IOException {
		final int classCountSize = stream.readInt();
		final Map<String, Short> classCounts;
		if(classCountSize < 1) {
			classCounts = Collections.emptyMap();
		}else {
			classCounts = Maps.newHashMap();
			for(int i=0; i < classCountSize; i++) {
				final byte[] classNameBytes = Classifier.allocateByteArray(stream.readInt());
				stream.readFully(classNameBytes);
				// Narrowing back to short is exact, because the writer only ever writes values
				// that came from a Short.
				classCounts.put(new String(classNameBytes).intern(), Integer.valueOf(stream.readInt()).shortValue());
			}
		}
		return classCounts;
	}
}
