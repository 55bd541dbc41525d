;; Builds reducing-function wrappers and lazy access to elements cached per index in soft
;; references, reloading any element the garbage collector has dropped.
(ns user)

(defn- cache-lookup [load-nth i refs lockee]
  (fn []
    (locking lockee ; One element loading at a time
      ;; An empty slot or a cleared reference gives nil, so the element is loaded again.
      (or (when-let [r (aget ^objects refs i)]
            (.get ^java.lang.ref.SoftReference r))
        (let [element (load-nth i)]
          (aset ^objects refs i
            (java.lang.ref.SoftReference. element))
          element)))))

(defn fold-filter
  [pred reducer]
  (fn fold-filter [acc x]
    (if (pred x)
      (reducer acc x)
      acc)))

(defn fold-map
  [reducer map-fn]
  (fn fold-map [acc x]
    (reducer acc (map-fn x))))

(defn seq-from [this refs]
  (fn seq-from [i]
    ;; Bound by refs' length; at the end nil closes the sequence.
    (if (< i (alength ^objects refs))
      (lazy-seq
        (cons (nth this i)
          (seq-from (inc i))))
      nil)))

; A reduced result is wrapped once more so the early stop survives an inner reduce
(defn wrapper
           [f]
           (fn wrapper [acc x]
              (let [res (f acc x)]
                (if (reduced? res)
                  (reduced res)
                  res))))

(defn soft-cached
  [n load-nth]
  (let [refs (object-array n)
        lockee (Object.)]
    (reify
      clojure.lang.Indexed
      (nth [this i]
        ((cache-lookup load-nth i refs lockee)))
      (count [this] n)
      clojure.lang.Seqable
      (seq [this]
        ((seq-from this refs) 0)))))
