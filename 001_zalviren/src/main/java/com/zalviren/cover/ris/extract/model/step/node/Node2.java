package com.zalviren.cover.ris.extract.model.step.node;

/** A node of an extracted test step, named by the type of the value it stands for. */
public interface Node2 {

  /** The name of the node's type, as the generated code writes it. */
  String getTypeName();
}
