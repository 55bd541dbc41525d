;; Tests run the reducing wrappers through reduce, check that seq-from stops at the refs length,
;; and check that soft-cached loads each index once but reloads a reference holding nil.
(ns user-test
  (:require [clojure.test :refer [deftest is]]))

(deftest fold-filter-keeps-matching
  (is (= 109 (reduce (user/fold-filter odd? +) 100 [1 2 3 4 5 6])))
  (is (= [] (reduce (user/fold-filter neg? conj) [] [1 2 3]))))

(deftest fold-map-maps-before-reducer
  (is (= ["1" ":a" "b"] (reduce (user/fold-map conj str) [] [1 :a 'b]))))

(deftest wrapper-stops-outer-reduce
  (let [stop-at-9 (fn [a x] (if (= x 9) (reduced a) (+ a x)))
        outer (fn [f] (reduce #(reduce f %1 %2) 0 [[1 2] [3 9 4] [100]]))]
    ;; 1+2+3 gives 6, and 9 stops the reduce; the second reduced survives the inner reduce, so the
    ;; outer reduce also stops.
    (is (= 6 (outer (user/wrapper stop-at-9))))
    ;; Unwrapped, only the inner reduce stops, so 6+100 gives 106.
    (is (= 106 (outer stop-at-9)))))

(deftest seq-from-bounded-by-refs
  (is (= [:b :c :d] ((user/seq-from [:a :b :c :d :e] (object-array 4)) 1))))

(deftest soft-cached-loads-once-and-reloads-cleared
  (let [loads (atom [])
        v (user/soft-cached 3 #(do (swap! loads conj %) (* 10 %)))]
    (is (= [20 20 0 10] [(nth v 2) (nth v 2) (nth v 0) (nth v 1)]))
    (is (= [0 10 20] (seq v) (seq v)))
    (is (= [[2 0 1] 3] [@loads (count v)]))
    ;; A reference holding nil counts as cleared, so the loader runs again.
    (is (= 7 ((#'user/cache-lookup (constantly 7) 0
               (object-array [(java.lang.ref.SoftReference. nil)]) v))))))
