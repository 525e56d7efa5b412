/*
 * Writes a Tree to a DataOutput and reads it back depth-first, and deserialise reads the fields in
 * exactly the order serialise writes them. Each node begins with its class counts: the entry count
 * or -1, then for each entry a length-prefixed label and an int count. A leaf flag of 1 or 0
 * follows, and a branch then adds its SplitInfo data, its child count or -1, and each
 * length-prefixed key followed by that child's subtree. A leaf with counts {"a": 3} writes the
 * ints 1 and 1, the label's bytes, then 3 and the flag 1.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.collect.Maps;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.tree.SplitInfo;
import com.solmero.consia.ml.tree.Tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class TreeSerialiser {

  public static void serialise(Tree tree, DataOutput output) throws IOException {
    serialiseClassCounts(tree, output);
    if (tree.isLeaf()) {
      output.writeInt(1);
    } else {
      output.writeInt(0);
      serialiseBranch(tree, output);
    }
  }

  private static void serialiseClassCounts(Tree tree, DataOutput output) throws IOException {
    if (tree.getClassCounts() != null) {

      output.writeInt(tree.getClassCounts().size());

      for (Map.Entry<String, Short> entry : tree.getClassCounts().entrySet()) {
        String col = entry.getKey();
        int classCount = entry.getValue();

        // Labels are encoded with the platform default charset and decoded the same way on
        // reading, so writer and reader must share that charset.
        byte[] bytes = col.getBytes();

        output.writeInt(bytes.length);
        output.write(bytes);
        output.writeInt(classCount);
      }

    } else {
      // in case of no class counts
      output.writeInt(-1);
    }
  }

  private static void serialiseBranch(Tree tree, DataOutput output) throws IOException {
    SplitInfo.serialise(tree, output);
    Map<String, Tree> children = tree.getChildren(); // obtains the children for the written tree
    if (children != null) {
      output.writeInt(children.size());
      for (Map.Entry<String, Tree> entry : children.entrySet()) {
        Tree child = entry.getValue();
        String col = entry.getKey();
        byte[] bytes = col.getBytes();
        output.writeInt(bytes.length);
        output.write(bytes);
        serialise(child, output);   // recursively write children
      }
    } else {
      // no children
      output.writeInt(-1);
    }
  }


  public static Tree deserialise(DataInput input) throws IOException {
    Map<String, Short> classCounts = readClassCounts(input);

    Tree tree;
    // Any non-zero flag is read as a leaf, which matches the 1 written for leaves.
    boolean isLeaf = input.readInt() != 0;
    if (!isLeaf) {
      SplitInfo branchInfo = SplitInfo.deserialise(input);
      tree = Branch.of(readChildren(input), branchInfo, classCounts);
    } else {
      tree = NodeBuilder.buildLeaf(classCounts);
    }
    return tree;
  }

  private static Map<String, Tree> readChildren(DataInput input) throws IOException {
    int count = input.readInt();
    Map<String, Tree> children = Maps.newHashMap();
    for (int i = 0; i < count; i++) {
      int strlen = input.readInt();
      byte[] strbytes = Classifier.allocateByteArray(strlen);
      input.readFully(strbytes);
      String child = new String(strbytes);
      // Interning lets repeated child keys across many deserialised trees share one String
      // instance.
      child = child.intern();
      children.put(child, deserialise(input));
    }
    return children;
  }

  private static Map<String, Short> readClassCounts(DataInput input) throws IOException {
    Map<String, Short> counts;
    int count = input.readInt();
    // Both -1, which is written for null counts, and 0 become an empty map, so null class counts
    // come back as empty rather than null.
    if (count < 1) {
      counts = Collections.emptyMap();
    } else {
      counts = Maps.newHashMap();
      for (int i = 0; i < count; i++) {
        // class count name
        int strlen = input.readInt();
        byte[] strbytes = Classifier.allocateByteArray(strlen);
        input.readFully(strbytes);
        String className = new String(strbytes);

        // counts
        int classCount = input.readInt();

        className = className.intern();

        // The cast keeps only the low 16 bits; counts that were written from Short values fit in
        // that range, so they read back unchanged.
        counts.put(className, (short) classCount);
      }
    }
    return counts;
  }
}
