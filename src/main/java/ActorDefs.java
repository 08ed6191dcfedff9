/**
 * Actor types that script op 21 creates: entry t is the actor kind (and image bank) of type t.
 */
final class ActorDefs {
    static final int[] templates = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24
    };
}
