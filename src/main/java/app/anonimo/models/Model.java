package app.anonimo.models;

import java.io.Serializable;

/**
 * Base of the app's models; Serializable, so a model can travel in the back stack of an intent.
 */
public abstract class Model implements Serializable {
}
