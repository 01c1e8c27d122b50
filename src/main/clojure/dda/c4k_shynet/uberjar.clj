(ns dda.c4k-shynet.uberjar
  (:require [clojure.edn :as edn]
            [clojure.string :as str]
            [clojure.walk :as walk])
  (:import [org.yaml.snakeyaml DumperOptions DumperOptions$FlowStyle Yaml]))

(defn- read-config [file keys]
  (let [config (edn/read-string (slurp file))]
    (doseq [k keys]
      (when (str/blank? (str (get config k)))
        (throw (IllegalArgumentException. (str "missing " k " in " file)))))
    config))

(defn- app
  "A Deployment whose container takes the Secret as its environment, and its Service."
  [name image port env]
  [{:apiVersion "apps/v1" :kind "Deployment" :metadata {:name name}
    :spec {:selector {:matchLabels {:app name}}
           :template {:metadata {:labels {:app name}}
                      :spec {:containers [{:name name :image image
                                           :ports [{:containerPort port}]
                                           :envFrom [{:secretRef {:name "shynet"}}]
                                           :env (mapv (fn [[k v]] {:name k :value v}) env)}]}}}}
   {:apiVersion "v1" :kind "Service" :metadata {:name name}
    :spec {:selector {:app name} :ports [{:port port}]}}])

(defn- manifests [{:keys [fqdn issuer]} {:keys [django-secret-key db-user db-password]}]
  (concat
   [{:apiVersion "v1" :kind "Secret" :metadata {:name "shynet"}
     :stringData {:DJANGO_SECRET_KEY django-secret-key
                  :DB_NAME "shynet" :DB_USER db-user :DB_PASSWORD db-password
                  :POSTGRES_DB "shynet" :POSTGRES_USER db-user :POSTGRES_PASSWORD db-password}}]
   (app "postgres" "postgres:16" 5432 {})
   (app "shynet" "milesmcc/shynet:latest" 8080 {"DB_HOST" "postgres" "ALLOWED_HOSTS" fqdn})
   [{:apiVersion "networking.k8s.io/v1" :kind "Ingress"
     :metadata {:name "shynet" :annotations {"cert-manager.io/cluster-issuer" issuer}}
     :spec {:tls [{:hosts [fqdn] :secretName "shynet-tls"}]
            :rules [{:host fqdn
                     :http {:paths [{:path "/" :pathType "Prefix"
                                     :backend {:service {:name "shynet" :port {:number 8080}}}}]}}]}}]))

(defn -main [& args]
  (when (not= 2 (count args))
    (throw (IllegalArgumentException. "usage: java -jar c4k-shynet-1.0.jar CONFIG AUTH")))
  (let [config (read-config (first args) [:fqdn :issuer])
        auth (read-config (second args) [:django-secret-key :db-user :db-password])
        options (doto (DumperOptions.) (.setDefaultFlowStyle DumperOptions$FlowStyle/BLOCK))]
    (print (.dumpAll (Yaml. options) (.iterator (walk/stringify-keys (vec (manifests config auth))))))
    (flush)))
